package com.mirira.happysongs;

import android.app.Application;
import android.content.Context;

import com.baby.tt.videocache.VideoCacheServer;
import com.guiying.module.common.utils.ContextUtils;

/**
 * Sets up the shared context and hands out the one video cache of the app.
 */
public class MyApplication extends Application {
    private static VideoCacheServer proxy;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextUtils.init(this);
    }

    public static synchronized VideoCacheServer getProxy(Context context) {
        if (proxy == null) {
            proxy = new VideoCacheServer(context.getApplicationContext());
        }
        return proxy;
    }
}
