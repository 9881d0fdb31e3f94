/*
 * Each execute call starts its own Thread; because both hooks use Void, the result passed on is
 * always null.
 */
package com.mirira.happysongs.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs runDelay on a worker thread, then notifyFinished with its result on the main thread.
 */
public class DelayTask {
    protected Void runDelay(String... params) {
        return null;
    }

    protected void notifyFinished(Void result) {
    }

    public void execute(final String... params) {
        // The main Looper is chosen explicitly, so execute may be called from any thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If runDelay throws, this thread ends and notifyFinished is never posted.
                final Void result = runDelay(params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyFinished(result);
                    }
                });
            }
        }).start();
    }
}
