/*
 * Starts itself in the constructor and binds a Handler to its looper. HandlerThread.getLooper
 * waits until the looper is prepared, so postRunnable works as soon as construction returns.
 */
package org.chromium.shieldutils;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A thread with its own looper, running once constructed; what is posted runs on it in order.
 */
public class LooperThread extends HandlerThread {

    private final Handler handler;

    public LooperThread(String name) {
        super(name);
        start();
        handler = new Handler(getLooper());
    }

    public void postRunnable(Runnable runnable) {
        handler.post(runnable);
    }
}
