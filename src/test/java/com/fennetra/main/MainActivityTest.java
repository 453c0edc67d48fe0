/*
 * Starts MainActivity from the package's launcher intent, as the system does, and checks its
 * effects through Robolectric shadows. Those effects are the started push service, the requested
 * permissions, the scheduled alarm and the string form of the Unity player. That string shows the
 * player's resumed, focused and quit flags, its uiMode and its event count. Tests that need the
 * engine running wait for mUnityPlayer.isStarted(), because setup can return before the player has
 * started. Other tests change device state, such as external storage, telephony, secure settings,
 * Build.SERIAL or the package's permissions, and then read it back through the activity or
 * GameMiscSingleton.
 */
package com.fennetra.main;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.appsflyer.AppsFlyerLib;
import com.fennetra.acg.gp.R;
import com.fennetra.lib.GameMiscSingleton;
import com.fennetra.service.PushService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import testsupport.TestEnv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        // The launcher intent ties the test to the activity the manifest declares for launch.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launchRunsTheShellThroughToUnity() {
        MainActivity activity = launch();
        TestEnv.waitFor(() -> activity.mUnityPlayer.isStarted());

        // The first service the launch started must be the push service's init action.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(PushService.INIT_ACTION, push.getAction());
        // Icon and AppName carry resource ids, not the resources themselves.
        assertEquals(R.drawable.app_icon, push.getIntExtra("Icon", 0));
        assertEquals(R.string.app_name, push.getIntExtra("AppName", 0));
        // AppsFlyer must have been given the application object itself.
        assertSame(app, AppsFlyerLib.getInstance().trackedApplication);
    }

    @Test
    public void uuidIsStableAcrossCallsAndLostSettings() {
        // External storage is mounted so that getUUID can use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = launch();
        String uuid = activity.getUUID();
        assertTrue(uuid.startsWith("android_"));
        // A second call returns the same value.
        assertEquals(uuid, activity.getUUID());

        // Clearing the preferences file does not change the answer, so the id is recovered from
        // somewhere other than those preferences.
        app.getSharedPreferences("com.Fragon.MagicSchool.UUID", 0).edit().clear().commit();
        assertEquals(uuid, activity.getUUID());
    }

    @Test
    public void joiningTheGameAsksForTheManifestPermissions() {
        MainActivity activity = launch();
        activity.onJoinGame();
        // containsAll, so the request may also include permissions beyond these three.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }

    /** Job 29: a restart is an alarm that relaunches MainActivity in a second, then the process ends. */
    @Test
    public void restartSchedulesTheLauncherAndEndsTheProcess() {
        MainActivity activity = launch();
        // Taken before the restart as the lower bound for the alarm time.
        long asked = System.currentTimeMillis();
        // Allows every permission check except exit, which throws with its status. System.exit
        // inside RestartApp therefore surfaces as an exception instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The message "exit 0" shows that exit was called with status 0.
            assertEquals("exit 0", assertThrows(SecurityException.class, activity::RestartApp).getMessage());
        } finally {
            // Removed in finally so that later tests run without it, even when the assertion
            // fails.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger must be one second after the call. For example, if asked is 5000 and the
        // check runs at 5003, the trigger must fall between 6000 and 6003.
        assertTrue(alarm.triggerAtTime >= asked + 1000 && alarm.triggerAtTime <= System.currentTimeMillis() + 1000);
        // The pending intent must start MainActivity as an activity.
        assertTrue(shadowOf(alarm.operation).isActivityIntent());
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** Job 30: the next start preloads the assembly found in the data path the game gave. */
    @Test
    public void nextStartPreloadsTheAssemblyFromTheDataPath() throws Exception {
        MainActivity first = launch();
        TestEnv.waitFor(() -> first.mUnityPlayer.isStarted());
        // Gives the files directory as the data path; this must happen after the first player has
        // started.
        first.initUnityDataPath(app.getFilesDir().getPath());
        byte[] dll = "MZ hot-update assembly".getBytes("UTF-8");
        // The assembly is written to that path after the path is given, so only the next start can
        // load it.
        Files.write(new File(app.getFilesDir(), "Assembly-CSharp.dll").toPath(), dll);

        MainActivity next = launch();
        TestEnv.waitFor(() -> next.mUnityPlayer.isStarted());
        // The native side must have received exactly the bytes that were written.
        assertArrayEquals(dll, loadedAssembly());
    }

    /** The image the engine's native side took at its last LoadDll (read back from its stand-in). */
    private static native byte[] loadedAssembly();

    /** Job 33: device info; the IMEI only while the phone-state permission is granted. */
    @Test
    public void deviceInfo() {
        launch();
        GameMiscSingleton misc = GameMiscSingleton.getInstance();
        // Values are set before each getter is read, so every assertion sees these values.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M1234");
        assertEquals("358240051111110", misc.getImei());
        // an app that does not hold the phone-state permission gets no IMEI
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        assertEquals("", misc.getImei());
        // The Android id and the serial do not depend on that permission.
        assertEquals("9774d56d682e549c", misc.getAndroidId());
        assertEquals("R58M1234", misc.getSerial());
    }

    /** Job 34: lifecycle, window focus and input reach the Unity player. */
    @Test
    public void lifecycleFocusAndInputReachUnity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainActivity activity = controller.get();
        // Focus is gained before the input so that the player shows focused=true.
        controller.windowFocusChanged(true);
        // Four events reach the player: key down, key up, a multi-character key event and a touch,
        // hence events=4.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(0, "ab", 0, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        String player = activity.mUnityPlayer.toString();
        assertTrue(player, player.contains("resumed=true, focused=true, quit=false") && player.endsWith("events=4]"));

        // Pausing and losing focus clear both flags, but the player has not quit yet.
        controller.pause().windowFocusChanged(false);
        player = activity.mUnityPlayer.toString();
        assertTrue(player, player.contains("resumed=false, focused=false, quit=false"));
        controller.stop().destroy();
        // Only destroy sets quit=true.
        assertTrue(activity.mUnityPlayer.toString().contains("quit=true"));
    }

    /** A night-mode change reaches the running Unity player instead of restarting the game. */
    @Test
    public void configurationChangeReachesTheRunningPlayer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainActivity activity = controller.get();
        UnityPlayer player = activity.mUnityPlayer;
        Configuration night = new Configuration(activity.getResources().getConfiguration());
        // Keeps the normal UI type and sets night mode.
        night.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        controller.configurationChange(night);

        // The same activity and player afterwards mean the change was handled without recreating
        // either.
        assertSame(activity, controller.get());
        assertSame(player, activity.mUnityPlayer);
        // The player received the new uiMode and did not quit.
        assertTrue(player.toString(), player.toString().contains("quit=false, uiMode=" + night.uiMode));
    }
}
