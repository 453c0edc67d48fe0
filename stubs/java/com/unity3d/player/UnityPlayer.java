/*
 * Stand-in for Unity's player view (com.unity3d.player.UnityPlayer), the engine's Android side:
 * a plain view that keeps what the activity hands it (start, lifecycle, focus, configuration and
 * how many input events were injected into it) so a run can read it back. No engine runs behind it.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private boolean m_started;
    private boolean m_resumed;
    private boolean m_focused;
    private boolean m_quit;
    private Configuration m_configuration;
    private int m_events;

    public UnityPlayer(Context context) {
        super(context);
    }

    /** The game's scripts start running: called once the hot-update assembly is preloaded. */
    public void start() {
        m_started = true;
    }

    public void resume() {
        m_resumed = true;
    }

    public void pause() {
        m_resumed = false;
    }

    public void quit() {
        m_resumed = false;
        m_quit = true;
    }

    public void windowFocusChanged(boolean hasFocus) {
        m_focused = hasFocus;
    }

    public void configurationChanged(Configuration newConfig) {
        m_configuration = new Configuration(newConfig);
    }

    /** Key and motion events go to the game; all are taken. */
    public boolean injectEvent(InputEvent event) {
        m_events++;
        return true;
    }

    public boolean isStarted() {
        return m_started;
    }

    @Override
    public String toString() {
        return "UnityPlayer[started=" + m_started + ", resumed=" + m_resumed + ", focused=" + m_focused
                + ", quit=" + m_quit + ", uiMode="
                + (m_configuration == null ? "-" : m_configuration.uiMode) + ", events=" + m_events + "]";
    }
}
