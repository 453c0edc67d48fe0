package com.fennetra.main;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.appsflyer.AppsFlyerLib;
import com.fennetra.acg.gp.R;
import com.fennetra.service.PushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.List;

import testsupport.TestEnv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void launchRunsTheShellThroughToUnity() {
        MainActivity activity = launch();
        TestEnv.waitFor(() -> activity.mUnityPlayer.isStarted());

        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(PushService.INIT_ACTION, push.getAction());
        assertEquals(R.drawable.app_icon, push.getIntExtra("Icon", 0));
        assertEquals(R.string.app_name, push.getIntExtra("AppName", 0));
        assertSame(app, AppsFlyerLib.getInstance().trackedApplication);
    }

    @Test
    public void uuidIsStableAcrossCallsAndLostSettings() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = launch();
        String uuid = activity.getUUID();
        assertTrue(uuid.startsWith("android_"));
        assertEquals(uuid, activity.getUUID());

        app.getSharedPreferences("com.Fragon.MagicSchool.UUID", 0).edit().clear().commit();
        assertEquals(uuid, activity.getUUID());
    }

    @Test
    public void joiningTheGameAsksForTheManifestPermissions() {
        MainActivity activity = launch();
        activity.onJoinGame();
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
    }
}
