/*
 * Hosts a UnityPlayer as the activity's whole content view and passes lifecycle, focus,
 * configuration and input events to it, checking for a null player each time. Alongside this, it
 * forwards lifecycle callbacks and activity results to GameMiscSingleton, which receives this
 * activity in onCreate before anything else runs. The public helper methods delegate notification,
 * role, level, tutorial, UUID and data-path work to GameMiscSingleton or FragonLib. Permission
 * requests go through the Grant PermissionsManager: onJoinGame starts them, and
 * onRequestPermissionsResult reports the outcome back.
 */
package com.fennetra.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.fennetra.lib.FragonLib;
import com.fennetra.lib.GameMiscSingleton;
import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends AppCompatActivity {
    protected UnityPlayer mUnityPlayer;
    private  boolean isExit;
    /**
     * Set to this in onCreate; initUnityDataPath and request_permission pass it on, so they depend
     * on onCreate having run first.
     */
    private Activity curActivity;

    public void clear_notify(int id) {
        GameMiscSingleton.getInstance().clear_notify(id);
    }

    public void add_notify(int id, String context, int time, int type) {
        GameMiscSingleton.getInstance().add_notify(id, context, time, type);
    }

    public void reset_notify() {
        GameMiscSingleton.getInstance().reset_notify();
    }

    public void RestartApp() {
        GameMiscSingleton.getInstance().TryRestarApp(this);
    }
    public void onCreateRole() {
        GameMiscSingleton.getInstance().onCreateRole();
    }
    public void onJoinGame() {
        GameMiscSingleton.getInstance().onJoinGame();
        // The permission prompt comes when a game is joined, not at launch.
        request_permission();
    }
    public void onTutorialComplete(){
        GameMiscSingleton.getInstance().onTutorialComplete();
    }
    public void consumeLog(String skuid, String price) {

    }

    public void initUnityDataPath(String DataPath) {
        FragonLib.initUnityDataPath(curActivity, DataPath);
    }
    public void appsflyer_log(String event) {

    }
    public void firebase_log(String event, String value) {

    }

    public String getUUID() {
        return  FragonLib.getUUID(this);
    }
    public void onLevelup(int level) {
        GameMiscSingleton.getInstance().onLevelUp(level);
    }
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so the singleton holds this activity before any other
        // lifecycle forwarding reaches it.
        GameMiscSingleton.getInstance().setActivity(this);
		// requestWindowFeature must come before any content is added, which is why it precedes
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); super.onCreate(savedInstanceState);

		// Uses an opaque 32-bit surface format for the window that the Unity view renders into.
		getWindow().setFormat(PixelFormat.RGBX_8888);

        curActivity = this;
		mUnityPlayer = new UnityPlayer(this);

        // The Unity view fills the window, and requestFocus on the next line lets it receive key
        // input straight away.
        setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus(); 
	}

    @Override protected void onStart ()
	{
		super.onStart();
        GameMiscSingleton.getInstance().onStart();

	}

	@Override protected void onStop ()
	{
		super.onStop();
        GameMiscSingleton.getInstance().onStop();

	}

	// Quit Unity
	@Override protected void onDestroy ()
	{
        // The singleton is told first, then the Unity player quits, and super.onDestroy runs last.
        GameMiscSingleton.getInstance().onDestroy();

		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
		}
        super.onDestroy();
	}

	// Pause Unity
	@Override protected void onPause()
	{
		// Unity is paused after the framework pause, and the singleton is notified last.
		super.onPause();
		if (mUnityPlayer != null) mUnityPlayer.pause();
        GameMiscSingleton.getInstance().onPause();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Resume Unity
	@Override protected void onResume()
	{
		super.onResume();
		if (mUnityPlayer != null) mUnityPlayer.resume();
        GameMiscSingleton.getInstance().onResume();
	}

	// This ensures the layout will be correct.
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (mUnityPlayer != null) mUnityPlayer.configurationChanged(newConfig);
	}

	// Notify Unity of the focus change.
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (mUnityPlayer != null) mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only ACTION_MULTIPLE key events are injected here; other key events take the normal
        // dispatch path, which reaches onKeyDown and onKeyUp below and injects them there.
        if (mUnityPlayer != null && event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The result is forwarded after the framework handles it, so GameMiscSingleton sees every
        // activity result returned here.
        GameMiscSingleton.getInstance().onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Each input override hands the event to Unity when a player exists and returns Unity's
     * result; otherwise the default handling applies.
     */
    @Override public boolean onKeyUp(int keyCode, KeyEvent event) { return mUnityPlayer != null ? mUnityPlayer.injectEvent(event) : super.onKeyUp(keyCode, event); }
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return mUnityPlayer == null ? super.onKeyDown(keyCode, event) : mUnityPlayer.injectEvent(event); }
	@Override public boolean onTouchEvent(MotionEvent event) { return mUnityPlayer == null ? super.onTouchEvent(event) : mUnityPlayer.injectEvent(event); }
	@Override public boolean onGenericMotionEvent(MotionEvent event) { return mUnityPlayer == null ? super.onGenericMotionEvent(event) : mUnityPlayer.injectEvent(event); }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Without this forwarding, PermissionsManager never learns the results, and the action
        // passed in request_permission is never called back.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }
    public void request_permission() {
        // Asks for every permission declared in the manifest that the app does not yet hold, using
        // the activity stored in onCreate.
        PermissionsManager.getInstance().requestAllManifestPermissionsIfNecessary(curActivity, new PermissionsResultAction() {
            @Override
            public void onGranted() {

            }

            @Override
            public void onDenied(String permission) {

            }
        });
    }
}
