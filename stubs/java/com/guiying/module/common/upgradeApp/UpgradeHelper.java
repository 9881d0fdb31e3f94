// Stand-in for the guiying common module's UpgradeHelper: downloads a new APK and starts its install.
package com.guiying.module.common.upgradeApp;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.guiying.module.common.upgradeApp.callback.UpgradeCallback;
import com.guiying.module.common.utils.PhotoHelper;
import com.guiying.module.common.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the APK at a URL into app storage off the main thread, then opens the installer.
 */
public final class UpgradeHelper {

    private UpgradeHelper() {
    }

    public static void startUpgrade(Context context, String appId, String url, String packageName) {
        startUpgradeWithProgress(context, appId, url, packageName, null);
    }

    public static void startUpgradeWithProgress(Context context, String appId, final String url,
                                                String packageName,
                                                final UpgradeCallback.ProgressListener listener) {
        final Context app = context.getApplicationContext();
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        final File apk = new File(dir != null ? dir : app.getFilesDir(), packageName + ".apk");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, apk, main, listener);
                } catch (Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showShort("下载失败，请稍后再试");
                        }
                    });
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(PhotoHelper.uriFor(app, apk), "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        app.startActivity(intent);
                    }
                });
            }
        }).start();
    }

    private static void download(String url, File file, Handler main,
                                 final UpgradeCallback.ProgressListener listener) throws Exception {
        file.getParentFile().mkdirs();
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            long total = conn.getContentLength();
            long done = 0;
            long reported = -1;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                final long percent = total > 0 ? done * 100 / total : 0;
                if (listener != null && percent != reported) {
                    reported = percent;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(percent);
                        }
                    });
                }
            }
            if (listener != null && reported != 100) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(100);
                    }
                });
            }
        } finally {
            conn.disconnect();
        }
    }
}
