/*
 * Tests PushService's local notifications as MainActivity schedules them through add_notify,
 * clear_notify and reset_notify. The activity starts the service with intents, and deliver()
 * passes each one to onStartCommand. tick() sends ACTION_TIME_TICK and delivers the start that
 * this causes. entries() reads the service's list of pushinfo, which is saved in SharedPreferences
 * as Base64 of a serialized list. The last argument of add_notify picks the kind: 0 is a delay in
 * seconds, 1 is a second of the UTC day, and 2 is a weekday times 1000000 plus a second of the
 * day. The default time zone is pinned in setUp and restored in tearDown.
 */
package com.fennetra.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import com.fennetra.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Local notifications as the game schedules them through the activity. Calendar reads the JVM's
 * clock, which Robolectric does not drive, so time passing is played by restarting the service
 * with its stored times moved back.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * These are in milliseconds, the unit of pushinfo's time, addTime and lastTime fields.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    /**
     * This is captured when the test instance is built, before setUp changes the default, so
     * tearDown can put it back.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private Application app;
    private ActivityController<MainActivity> game;
    private ServiceController<PushService> service;
    /**
     * Goes up by one for each delivered intent, as Android's start ids do.
     */
    private int startId;

    @Before
    public void setUp() {
        // The zone is set first, so the activity and service built below run under it.
        useZoneWhereItIsMidday();
        app = RuntimeEnvironment.getApplication();
        // setup() creates, starts and resumes the game, so it stays in the foreground until
        // setForeground(false) pauses and stops it.
        game = Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.buildService(PushService.class).create();
        // Passes the service whatever the activity started while it was being set up.
        deliver();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void oneShotIsShownAfterItsTimeOnlyInTheBackground() {
        game.get().add_notify(7, "text", 60, 0);
        // The same id is added twice but only one entry is stored, so a repeated id replaces its
        // entry.
        game.get().add_notify(7, "text", 60, 0);
        deliver();
        assertEquals(1, entries().size());

        // One minute has not yet passed, so the tick keeps the entry.
        tick();
        assertEquals(1, entries().size());

        setForeground(false);
        // This is 61 s after scheduling, so the 60 s one-shot is now due.
        passTime(MINUTE + 1000);
        tick();
        Notification shown = notifications().getNotification(7);
        assertEquals("text", shown.extras.getString(Notification.EXTRA_TEXT));
        // Showing a one-shot removes it from storage.
        assertEquals(0, entries().size());
    }

    @Test
    public void oneShotDueInTheForegroundOrLateIsDroppedUnseen() {
        // The app is in the foreground, so the due entry is removed without showing anything.
        setForeground(true);
        game.get().add_notify(7, "text", 60, 0);
        deliver();
        passTime(MINUTE + 1000);
        tick();
        assertEquals(0, entries().size());

        game.get().add_notify(8, "late", 60, 0);
        deliver();
        setForeground(false);
        // Id 8 was due after 60 s and 12 minutes pass, so it is 11 minutes late; it is dropped and
        // nothing is shown.
        passTime(12 * MINUTE);
        tick();
        assertEquals(0, entries().size());
        assertEquals(0, notifications().size());
    }

    @Test
    public void oneShotThirtyDaysAheadKeepsItsTime() {
        game.get().add_notify(9, "later", 30 * 24 * 3600, 0);
        deliver();
        // 30 days in milliseconds is 2,592,000,000, above Integer.MAX_VALUE (2,147,483,647), so
        // the service has to compute this time as a long.
        assertEquals(30 * DAY, entries().get(0).time);

        setForeground(false);
        passTime(30 * DAY + 1000);
        tick();
        assertEquals("later", notifications().getNotification(9).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void dailyFiresOnceADay() {
        setForeground(false);
        int utcNow = utcSecondsOfDay();
        // Daily times one minute and eleven minutes in the past; a time already gone today does
        // not fire when the entry is added.
        game.get().add_notify(1, "daily", utcNow - 60, 1);
        game.get().add_notify(2, "missed", utcNow - 11 * 60, 1);
        deliver();
        tick();
        assertEquals(0, notifications().size());

        // A day later, id 1 is one minute overdue and shows, while id 2 is eleven minutes overdue
        // and is skipped.
        passTime(DAY);
        tick();
        assertEquals("daily", notifications().getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        assertNull(notifications().getNotification(2));

        // After cancelAll, another tick brings nothing back, so a daily entry fires at most once a
        // day; both entries stay stored.
        app.getSystemService(NotificationManager.class).cancelAll();
        tick();
        assertEquals(0, notifications().size());
        assertEquals(2, entries().size());
    }

    @Test
    public void weeklyFiresOnItsDayOnceADay() throws InterruptedException {
        setForeground(false);
        int utcNow = utcSecondsOfDay();
        if (utcNow < 60) { // a minute ago must still be today in GMT
            // Sleeps until 61 s into the UTC day, so utcNow - 60 is at least 1; for example,
            // utcNow 20 sleeps 41 s.
            Thread.sleep((61 - utcNow) * 1000L);
            utcNow = utcSecondsOfDay();
        }
        // Calendar numbers weekdays 1 (Sunday) to 7 (Saturday), taken here in GMT.
        int today = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.DAY_OF_WEEK);
        game.get().add_notify(3, "weekly", today * 1000000 + utcNow - 60, 2);
        // today % 7 + 1 is the next weekday, wrapping 7 round to 1.
        game.get().add_notify(4, "tomorrow", (today % 7 + 1) * 1000000 + utcNow - 60, 2);
        deliver();
        tick();
        assertEquals(0, notifications().size());

        // Seven days on, today's weekday comes round again, so only id 3 is due.
        passTime(7 * DAY);
        tick();
        assertEquals("weekly", notifications().getNotification(3).extras.getString(Notification.EXTRA_TEXT));
        assertNull(notifications().getNotification(4));

        app.getSystemService(NotificationManager.class).cancelAll();
        tick();
        assertEquals(0, notifications().size());
    }

    @Test
    public void clearAndResetRemoveEntries() {
        game.get().add_notify(1, "a", 600, 0);
        game.get().add_notify(2, "b", 600, 0);
        game.get().add_notify(3, "c", 600, 0);
        // Only id 2 is removed, and the remaining entries keep their order.
        game.get().clear_notify(2);
        deliver();
        List<Integer> ids = new ArrayList<>();
        for (pushinfo p : entries()) ids.add(p.id);
        assertEquals(List.of(1, 3), ids);

        // Removes every entry.
        game.get().reset_notify();
        deliver();
        assertEquals(0, entries().size());
    }

    /** Hands the service every intent the app started it with, as Android would. */
    private void deliver() {
        Intent intent;
        // getNextStartedService takes each intent off the queue, so the loop ends once all have
        // been delivered.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.get().onStartCommand(intent, 0, ++startId);
        }
    }

    /** The minute tick: the service's PushReceiver starts it with a check. */
    private void tick() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // Idling runs the receiver on the main looper; its startService then reaches the service
        // through deliver().
        shadowOf(Looper.getMainLooper()).idle();
        deliver();
    }

    /** The service stops and runs again ms later, loading its entries from storage. */
    private void passTime(long ms) {
        // The old instance is destroyed before storage is edited, and the new one reads the edited
        // list when it is created.
        service.destroy();
        List<pushinfo> list = entries();
        for (pushinfo p : list) {
            // Moving stored times back plays the clock moving forward; a lastTime of 0 is left as
            // 0 rather than made negative.
            p.addTime -= ms;
            if (p.lastTime != 0) p.lastTime -= ms;
        }
        // commit() writes synchronously, so the service created next reads the edited list.
        prefs().edit().putString("info", encode(list)).commit();
        service = Robolectric.buildService(PushService.class).create();
        deliver();
    }

    private void setForeground(boolean foreground) {
        // Builds a one-process list for this app; its importance, FOREGROUND or CACHED, is what
        // the service sees.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), new String[] {app.getPackageName()});
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        // Going to the background also pauses and stops the game activity.
        if (!foreground) game.pause().stop();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }


    private SharedPreferences prefs() {
        // This is the service's own preferences file, opened with mode 0 (MODE_PRIVATE).
        return app.getSharedPreferences(PushService.Save_Tag, 0);
    }

    @SuppressWarnings("unchecked")
    private List<pushinfo> entries() {
        try {
            // Any decoding or deserialising failure turns into an AssertionError, so the test
            // fails.
            byte[] bytes = Base64.decode(prefs().getString("info", ""), Base64.DEFAULT);
            return (List<pushinfo>) new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String encode(List<pushinfo> list) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ObjectOutputStream objOut = new ObjectOutputStream(out);
            objOut.writeObject(list);
            objOut.close();
            // The reverse of entries(), using the same Base64.DEFAULT flags.
            return new String(Base64.encode(out.toByteArray(), Base64.DEFAULT));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static int utcSecondsOfDay() {
        // Seconds since UTC midnight; for example, 13:05:00 UTC gives 47100.
        return (int) (System.currentTimeMillis() / 1000 % (24 * 3600));
    }

    /**
     * A whole-hour zone, not a multiple of 8 hours from UTC, where it is now between 10:00 and
     * 14:00, so schedules a minute either side of now stay on today.
     */
    private static void useZoneWhereItIsMidday() {
        int utcHour = utcSecondsOfDay() / 3600;
        for (int offset = -11; offset <= 12; offset++) {
            int local = Math.floorMod(utcHour + offset, 24);
            // Across the 24 offsets each local hour occurs once, so there are four candidates and
            // at most one is a multiple of 8; a zone is therefore always found. For example,
            // utcHour 3 first matches at offset 7, giving GMT+07:00.
            if (local >= 10 && local < 14 && offset % 8 != 0) {
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
                return;
            }
        }
    }
}
