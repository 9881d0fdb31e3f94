// Stand-in for the video cache library's proxy server: caches a URL to a file in the app cache dir.
package com.baby.tt.videocache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Downloads URLs into the cache dir off the main thread and reports the percent cached to the
 * listeners registered for each URL. getProxyUrl gives the cached file once it is complete, and
 * starts caching a URL it is asked for.
 */
public class VideoCacheServer {
    private final File cacheDir;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, List<CacheListener>> listeners = new HashMap<>();
    private final Set<String> loading = new HashSet<>();

    public VideoCacheServer(Context context) {
        cacheDir = new File(context.getCacheDir(), "video-cache");
    }

    private File cacheFile(String url) {
        return new File(cacheDir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
    }

    /** The cached file's path when the URL is cached; else starts caching it and gives the URL. */
    public String getProxyUrl(String url) {
        File file = cacheFile(url);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        preload(url);
        return url;
    }

    public synchronized void registerCacheListener(CacheListener listener, String url) {
        List<CacheListener> list = listeners.get(url);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(url, list);
        }
        list.add(listener);
    }

    public synchronized void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    /** Starts caching the URL unless it is cached or being cached. */
    public void preload(final String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        final File file = cacheFile(url);
        synchronized (this) {
            if (file.exists()) {
                notifyListeners(file, url, 100);
                return;
            }
            if (!loading.add(url)) {
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download(url, file);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    synchronized (VideoCacheServer.this) {
                        loading.remove(url);
                    }
                }
            }
        }).start();
    }

    private void download(String url, File file) throws Exception {
        cacheDir.mkdirs();
        File part = new File(file.getPath() + ".download");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            long total = conn.getContentLength();
            long done = 0;
            int reported = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                done += n;
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent > reported && percent < 100) {
                    reported = percent;
                    notifyListeners(part, url, percent);
                }
            }
        } finally {
            conn.disconnect();
        }
        if (part.renameTo(file)) {
            notifyListeners(file, url, 100);
        }
    }

    private void notifyListeners(final File file, final String url, final int percent) {
        main.post(new Runnable() {
            @Override
            public void run() {
                List<CacheListener> copy;
                synchronized (VideoCacheServer.this) {
                    List<CacheListener> list = listeners.get(url);
                    copy = list == null ? new ArrayList<CacheListener>() : new ArrayList<>(list);
                }
                for (CacheListener listener : copy) {
                    listener.onCacheAvailable(file, url, percent);
                }
            }
        });
    }
}
