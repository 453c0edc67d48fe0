package com.telteria.wilddogauth.common;

/**
 * Where the client's events are run.
 */
public interface EventTarget {

    void postEvent(Runnable r);

    void shutdown();

    void restart();
}
