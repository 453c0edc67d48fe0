/*
 * Stand-in for the UMS statistics agent (com.wbtech.ums.UmsAgent): keeps its settings, the page
 * resumed or paused last, the bound user and every custom event handed to it, so a run can read
 * them back. Nothing is sent to the statistics host.
 */
package com.wbtech.ums;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UmsAgent {
    public enum LogLevel { Verbose }

    public enum SendPolicy { POST_INTERVAL }

    /** One custom event as onEvent got it; fields not passed stay null. */
    public static class Event {
        public final String name;
        public final String label;
        public final Integer num;
        public final String json;

        Event(String name, String label, Integer num, String json) {
            this.name = name;
            this.label = label;
            this.num = num;
            this.json = json;
        }

        @Override
        public String toString() {
            return "Event[" + name + ", label=" + label + ", num=" + num + ", json=" + json + "]";
        }
    }

    public static String host;
    public static String appKey;
    public static boolean debugEnabled;
    public static LogLevel debugLevel;
    public static SendPolicy reportPolicy;
    public static boolean autoLocation = true;
    /** Class name of the context of the last onResume, null after onPause. */
    public static String resumedPage;
    public static String userIdentifier;
    public static final List<Event> events = new ArrayList<>();

    public static void init(Context context, String statHost, String key) {
        host = statHost;
        appKey = key;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void setDebugLevel(LogLevel level) {
        debugLevel = level;
    }

    public static void setDefaultReportPolicy(Context context, SendPolicy policy) {
        reportPolicy = policy;
    }

    public static void setAutoLocation(boolean enabled) {
        autoLocation = enabled;
    }

    public static void onResume(Context context) {
        resumedPage = context.getClass().getName();
    }

    public static void onPause(Context context) {
        resumedPage = null;
    }

    public static void onEvent(Context context, String eventName) {
        events.add(new Event(eventName, null, null, null));
    }

    public static void onEvent(Context context, String eventName, int num) {
        events.add(new Event(eventName, null, num, null));
    }

    public static void onEvent(Context context, String eventName, String label, int acc) {
        events.add(new Event(eventName, label, acc, null));
    }

    public static void onEvent(Context context, String eventName, String label, String json) {
        events.add(new Event(eventName, label, null, json));
    }

    public static void bindUserIdentifier(Context context, String identifier) {
        userIdentifier = identifier;
    }
}
