package testsupport;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.albedor.sdk.Account;
import com.albedor.sdk.FenneTra;
import com.albedor.sdk.i.ISdkInitListener;
import com.albedor.sdk.util.Storage;
import com.fennetra.acg.gp.wxapi.WXEntryActivity;
import com.telteria.wilddogauth.core.Task;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in servers, waits for work that other threads hand to the main looper, and holds the steps tests share. */
public final class TestEnv {
    private TestEnv() {
    }

    public static void startServers() {
        try {
            StandInServer.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper's due tasks until cond holds; fails after about 20 s of real time. */
    public static void waitFor(BooleanSupplier cond) {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            if (i > 1000) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh SDK, as on a new start of the app: clears the singletons of FenneTra, Account, Storage and of more. */
    public static void resetSdk(Class<?>... more) {
        for (Class<?> c : new Class<?>[]{FenneTra.class, Account.class, Storage.class}) {
            ReflectionHelpers.setStaticField(c, "m_instance", null);
        }
        for (Class<?> c : more) {
            ReflectionHelpers.setStaticField(c, "m_instance", null);
        }
    }

    /** Starts the servers and inits the SDK on activity, accepting the first-run policy dialog when it shows; fails on an init error. */
    public static void initSdk(Activity activity) {
        startServers();
        boolean[] done = {false};
        FenneTra.getInstance().sdkInitialize(activity, new ISdkInitListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(int errorCode) {
                throw new AssertionError("sdk init error " + errorCode);
            }
        });
        waitFor(() -> {
            AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
            if (!done[0] && policy != null && policy.isShowing()) {
                Button accept = policy.getButton(DialogInterface.BUTTON_POSITIVE);
                if (accept != null && accept.getVisibility() == View.VISIBLE) {
                    accept.performClick();
                }
            }
            return done[0];
        });
    }

    /** The task's result once it completes; fails if it failed. */
    public static <T> T ok(Task<T> task) {
        waitFor(task::isComplete);
        if (!task.isSuccessful()) {
            throw new AssertionError("task failed", task.getException());
        }
        return task.getResult();
    }

    /** Creates the screen that from started, after checking it is a cls. */
    public static <T extends Activity> T start(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void returnResult(Activity parent, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    public static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the top snackbar the activity shows, or null. */
    public static String snackbar(Activity a) {
        TextView bar = a.findViewById(com.androidadvance.topsnackbar.R.id.snackbar_text);
        return bar == null ? null : bar.getText().toString();
    }

    /** Installs WeChat, signed as Tencent signs it (the certificate the WeChat SDK checks for). */
    public static void installWeChat() throws Exception {
        Field cert = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        cert.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.signatures = new Signature[]{new Signature((String) cert.get(null))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** WeChat, just opened by the app's SendAuth request, answers it with code through the app's WXEntryActivity. */
    public static void answerWeChat(Activity game, String code) {
        Intent toWeChat = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = game.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        assertTrue(MMessageActV2.send(game, args));
        assertTrue(start(game, WXEntryActivity.class).isFinishing());
    }
}
