package com.fennetra.main;

import android.os.Bundle;

import com.fennetra.lib.GameMiscSingleton;

/**
 * The launcher: the Unity host activity plus the game shell's start. GameMiscSingleton.init runs
 * crash reporting, the stale-assembly hook, the asynchronous assembly preload, the push service,
 * the ad id and the plugins; when the preload is done it calls startUnity.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameMiscSingleton.getInstance().init(this);
    }

    /**
     * Called on the UI thread once the hot-update assembly is preloaded, so the game's scripts
     * start with it in place.
     */
    public void startUnity() {
        mUnityPlayer.start();
    }
}
