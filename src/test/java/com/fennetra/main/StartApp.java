/*
 * The run starts the servers and then launches whatever class the launcher intent names. It waits
 * for the Unity player found in that activity's view tree, then prints the tree and the native
 * side's test value. Next it drains the queue of services the launch started, creating and
 * starting each one. Finally it prints what the AppsFlyer and Firebase Analytics objects recorded.
 * It only prints and makes no assertions.
 */
package com.fennetra.main;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.appsflyer.AppsFlyerLib;
import com.fennetra.lib.FragonLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestEnv;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as Android would: the package's launcher intent opens its activity, the
 * services it starts are started, and what it shows is printed. The stand-in servers are up for
 * the game's calls. Not part of the test suite; run with:
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        TestEnv.startServers();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("application: " + app.getClass().getName());
        System.out.println("launcher intent: " + launch);

        // The activity class comes from the launcher intent's component, so the run follows the
        // manifest rather than naming a class.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Searches the decor view's tree, because the player can sit at any depth.
        UnityPlayer player = findPlayer(activity.getWindow().getDecorView());
        TestEnv.waitFor(player::isStarted);
        System.out.println("activity: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        System.out.println("engine native side: FragonLib.test() = " + FragonLib.test());

        Resources res = app.getResources();
        Intent intent;
        // Takes queued starts until none are left; services started by the ones created here are
        // queued and handled in the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo found = app.getPackageManager().resolveService(intent, 0);
            // Each intent is resolved through the package manager to find the service class the
            // manifest declares.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(found.serviceInfo.name);
            // Runs onCreate, then onStartCommand with flags 0 and start id 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
            // Icon and AppName are resource ids, turned back into an entry name and a string for
            // printing.
            System.out.println("started service: " + cls.getName() + " <- " + intent.getAction()
                    + " Icon=" + res.getResourceEntryName(intent.getIntExtra("Icon", 0))
                    + " AppName=\"" + res.getString(intent.getIntExtra("AppName", 0)) + "\"");
        }

        AppsFlyerLib af = AppsFlyerLib.getInstance();
        // Prints the fields AppsFlyer recorded during launch.
        System.out.println("plugin AppsFlyer: devKey=" + af.devKey + " tracking=" + af.trackedApplication
                + " imei=" + af.imei + " androidId=" + af.androidId);
        System.out.println("plugin Firebase Analytics: events=" + FirebaseAnalytics.getInstance(app).events);
    }

    private static UnityPlayer findPlayer(View v) {
        // Depth-first and in child order; returns the first UnityPlayer found, or null if the tree
        // has none.
        if (v instanceof UnityPlayer) return (UnityPlayer) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                UnityPlayer p = findPlayer(g.getChildAt(i));
                if (p != null) return p;
            }
        }
        return null;
    }

    private static void print(View v, String indent) {
        // The player is printed through its toString, which shows its state; other views print
        // only their simple class name. Each level of depth adds two spaces of indent.
        System.out.println(indent + (v instanceof UnityPlayer ? v : v.getClass().getSimpleName()));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
