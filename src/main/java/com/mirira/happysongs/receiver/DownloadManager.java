/*
 * Registers one BroadcastReceiver for all seven download actions and forwards each matching Intent
 * unchanged to the listener set at the moment it arrives; if no listener is set, the broadcast is
 * dropped. register must come before any delivery, and unregister must be called once, with a
 * Context on which register ran. The constructor keeps neither of its arguments.
 */
package com.mirira.happysongs.receiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the download broadcasts that DownloadStatusManager sends and hands them to one
 * ReceiverListener.
 */
public class DownloadManager {
    /**
     * The filter in register matches these strings exactly, so senders must use these constants,
     * and a new action must also be added there.
     */
    public static final String ACTION_ADD = "com.zlm.hp.download.music.add";
    public static final String ACTION_WAIT = "com.zlm.hp.download.music.wait";
    public static final String ACTION_DOWNLOADING = "com.zlm.hp.download.music.downloading";
    public static final String ACTION_PAUSE = "com.zlm.hp.download.music.pause";
    public static final String ACTION_CANCEL = "com.zlm.hp.download.music.cancel";
    public static final String ACTION_FINISH = "com.zlm.hp.download.music.finish";
    public static final String ACTION_ERROR = "com.zlm.hp.download.music.error";
    /** The DownloadMessage (Serializable). */
    public static final String KEY_MESSAGE = "com.mirira.happysongs.dm.key";
    /** The total size in bytes (long), on ACTION_DOWNLOADING. */
    public static final String KEY_FILE_SIZE = "com.mirira.happysongs.dm.key2";
    /** The downloaded size in bytes (int), on ACTION_DOWNLOADING. */
    public static final String KEY_DOWNLOADED_SIZE = "com.mirira.happysongs.dm.key3";

    private ReceiverListener receiverListener;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The listener is read at delivery time, so replacing it with setReceiverListener
            // affects the next broadcast without registering again.
            if (receiverListener != null) {
                receiverListener.onReceive(context, intent);
            }
        }
    };

    public DownloadManager(Context context, Application app) {
    }

    public void setReceiverListener(ReceiverListener receiverListener) {
        this.receiverListener = receiverListener;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ADD);
        filter.addAction(ACTION_WAIT);
        filter.addAction(ACTION_DOWNLOADING);
        filter.addAction(ACTION_PAUSE);
        filter.addAction(ACTION_CANCEL);
        filter.addAction(ACTION_FINISH);
        filter.addAction(ACTION_ERROR);
        context.registerReceiver(receiver, filter);
    }

    public void unregister(Context context) {
        // Calling this twice, or without an earlier register, makes the platform throw
        // IllegalArgumentException.
        context.unregisterReceiver(receiver);
    }

    public interface ReceiverListener {
        void onReceive(Context context, Intent intent);
    }
}
