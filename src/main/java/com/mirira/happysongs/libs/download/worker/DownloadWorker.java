/*
 * Fetches one task's URL over HttpURLConnection on a new thread and writes it to a file, resuming
 * from the bytes already on disk when allowed. pause and cancel set a volatile flag and disconnect
 * the live connection, which ends the read loop. After cleanup the worker decides whether the run
 * completed, failed, paused or was cancelled, and reports that once. Progress is reported at the
 * start, after each 64 KiB and at the end.
 */
package com.mirira.happysongs.libs.download.worker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mirira.happysongs.libs.download.DownloadTask;
import com.mirira.happysongs.libs.download.listener.DownloadListener;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one task's URL on its own thread. Every listener call is posted to the main looper,
 * so DownloadTaskManager changes its queue on the thread that reads it.
 */
public class DownloadWorker {
    /**
     * Bytes that must arrive between progress reports; with 8192-byte reads this is eight full
     * reads.
     */
    private static final int STEP = 64 * 1024;
    private static final int RUN = 0, PAUSE = 1, CANCEL = 2;
    /**
     * Codes passed from the download thread to post, which turns each one into a single listener
     * call on the main thread.
     */
    private static final int STARTED = 0, PROGRESS = 1, COMPLETED = 2, FAILED = 3, PAUSED = 4, CANCELLED = 5;

    private final DownloadTask task;
    private final DownloadListener listener;
    private final boolean resumeSupported;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Written by pause or cancel on the caller's thread and polled by the download loop, hence
     * volatile; no code here sets it back to RUN.
     */
    private volatile int stop = RUN;
    /**
     * Kept in a field so that stop, running on another thread, can disconnect it and break a
     * blocked read.
     */
    private volatile HttpURLConnection connection;

    public DownloadWorker(DownloadTask task, DownloadListener listener, boolean resumeSupported) {
        this.task = task;
        this.listener = listener;
        this.resumeSupported = resumeSupported;
    }

    /**
     * The file a URL is saved to: songs/ in the app's external files, or in its files folder.
     */
    public static File fileFor(Context context, String url, String ext) {
        // getExternalFilesDir returns null when external storage is unavailable, so the file then
        // goes to internal storage.
        File dir = context.getExternalFilesDir("songs");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "songs");
        }
        dir.mkdirs();
        // The name is the hex of the URL's hashCode plus the extension, so one URL always maps to
        // one file. A null URL hashes as "null" and does not throw, and a missing extension
        // becomes mp4.
        return new File(dir, Integer.toHexString(String.valueOf(url).hashCode()) + "." + (ext == null ? "mp4" : ext));
    }

    public void start(final Context context) {
        // A path already set by the caller wins; otherwise one is derived here, so a restart of
        // the same URL resumes into the same file.
        if (task.getFilePath() == null) {
            String ext = task.getAudioInfo() == null ? null : task.getAudioInfo().getFileExt();
            task.setFilePath(fileFor(context, task.getUrl(), ext).getPath());
        }
        new Thread() {
            @Override
            public void run() {
                download(new File(task.getFilePath()));
            }
        }.start();
    }

    public void pause() {
        stop(PAUSE);
    }

    public void cancel() {
        stop(CANCEL);
    }

    private void stop(int how) {
        stop = how;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void download(File file) {
        boolean finished = false;
        boolean failed = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            // Resumes from the existing file length only when allowed; for example, 300000 bytes
            // on disk sends Range: bytes=300000-.
            long done = resumeSupported && file.exists() ? file.length() : 0;
            HttpURLConnection conn = (HttpURLConnection) new URL(task.getUrl()).openConnection();
            connection = conn;
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            // 416 means the requested range starts past the end of the file, which is taken here
            // to mean the whole file is already on disk.
            if (code == 416 && done > 0) {
                // The whole file is already on disk.
                task.setFileSize(done);
                task.setDownloadedSize(done);
                finished = true;
            } else {
                if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                // A 200 rather than 206 means the server ignored the range and is sending the
                // whole file, so the count restarts at 0 and the file is overwritten below.
                if (code != 206) {
                    done = 0;
                }
                long length = conn.getContentLength();
                // For a 206 the Content-Length covers only the remaining part, so the total is
                // done plus that; 300000 kept and 700000 sent gives 1000000. An unknown length
                // (-1) is recorded as 0.
                task.setFileSize(length < 0 ? 0 : done + length);
                task.setDownloadedSize(done);
                post(STARTED);
                post(PROGRESS);
                in = conn.getInputStream();
                out = new FileOutputStream(file, done > 0);
                byte[] buffer = new byte[8192];
                long reported = done;
                int n = 0;
                // stop is checked before each read, and the disconnect in stop makes a blocked
                // read throw, so the loop ends soon after a pause or cancel either way.
                while (stop == RUN && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    task.setDownloadedSize(done);
                    if (done - reported >= STEP) {
                        reported = done;
                        post(PROGRESS);
                    }
                }
                // A run counts as finished only if a read reached end of stream with no stop
                // request; the size then becomes the bytes actually written rather than the header
                // value.
                finished = n == -1 && stop == RUN;
                if (finished) {
                    task.setFileSize(done);
                    post(PROGRESS);
                }
            }
        } catch (Exception e) {
            Log.e("DownloadWorker", task.getUrl() + ": " + e);
            // An exception caused by the disconnect in stop is not a failure; that run is reported
            // below as paused or cancelled.
            failed = stop == RUN;
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (finished) {
            post(COMPLETED);
        } else if (failed) {
            post(FAILED);
        } else if (stop == PAUSE) {
            post(PAUSED);
        } else {
            // Only a cancel reaches this branch, so the partial file is removed and a later start
            // begins from zero.
            file.delete();
            post(CANCELLED);
        }
    }

    private void post(final int what) {
        // The size is read now, on the worker thread, so the main-thread callback reports the
        // value at posting time; the int cast truncates sizes above 2 GiB.
        final int downloaded = (int) task.getDownloadedSize();
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (what) {
                    case STARTED: listener.onTaskStarted(task, 0); break;
                    case PROGRESS: listener.onTaskProgress(task, 0, downloaded); break;
                    case COMPLETED: listener.onTaskCompleted(task, 0); break;
                    case FAILED: listener.onTaskFailed(task, task.getFilePath()); break;
                    case PAUSED: listener.onTaskPaused(task, 0); break;
                    default: listener.onTaskCancelled(task); break;
                }
            }
        });
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
