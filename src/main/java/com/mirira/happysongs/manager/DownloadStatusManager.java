/*
 * Owns the app's single download queue. addTask records a song in both tables and enqueues a task,
 * and the listener turns each task event into a row update plus a broadcast. Song rows stay after
 * a task completes or is cancelled, but the pending-task rows are removed then. Status checks scan
 * the queue's live tasks, not the tables.
 */
package com.mirira.happysongs.manager;

import android.content.Context;
import android.content.Intent;

import com.guiying.module.common.utils.ContextUtils;
import com.guiying.module.common.utils.DateUtils;
import com.mirira.happysongs.database.DownloadDbHelper;
import com.mirira.happysongs.database.DownloadTaskDbHelper;
import com.mirira.happysongs.libs.download.DownloadTask;
import com.mirira.happysongs.libs.download.constant.DownloadTaskConstant;
import com.mirira.happysongs.libs.download.listener.DownloadListener;
import com.mirira.happysongs.libs.download.manager.DownloadTaskManager;
import com.mirira.happysongs.libs.download.worker.DownloadWorker;
import com.mirira.happysongs.model.AudioInfo;
import com.mirira.happysongs.model.DownloadMessage;
import com.mirira.happysongs.receiver.DownloadManager;

import java.io.File;
import java.util.Date;

/**
 * The app's one download queue, keyed by song hash (the media URL). It keeps the download tables
 * current and tells the screens through the broadcasts that receiver.DownloadManager receives.
 */
public class DownloadStatusManager {
    private static DownloadStatusManager instance;

    /**
     * DownloadWorker posts its events to the main looper, so these database writes run on the main
     * thread.
     */
    private final DownloadListener listener = new DownloadListener() {
        @Override
        public void onTaskWaiting(DownloadTask task) {
            send(DownloadManager.ACTION_WAIT, task);
        }

        @Override
        public void onTaskStarted(DownloadTask task, int flag) {
        }

        @Override
        public void onTaskProgress(DownloadTask task, int flag, int progress) {
            // Progress saves keep status 0 in the song row; fileSize comes from the task, which
            // the worker has already set.
            save(task, progress, 0);
            Intent intent = intent(DownloadManager.ACTION_DOWNLOADING, task);
            intent.putExtra(DownloadManager.KEY_FILE_SIZE, task.getFileSize());
            intent.putExtra(DownloadManager.KEY_DOWNLOADED_SIZE, progress);
            ContextUtils.getContext().sendBroadcast(intent);
        }

        @Override
        public void onTaskPaused(DownloadTask task, int flag) {
            // Paused and failed tasks keep the bytes written so far, with status 0, so the song
            // row still shows the partial size.
            save(task, task.getDownloadedSize(), 0);
            send(DownloadManager.ACTION_PAUSE, task);
        }

        @Override
        public void onTaskFailed(DownloadTask task, String filePath) {
            save(task, task.getDownloadedSize(), 0);
            send(DownloadManager.ACTION_ERROR, task);
        }

        @Override
        public void onTaskCancelled(DownloadTask task) {
            // The file is deleted and the progress set to zero, but the song row stays; only the
            // pending-task row is removed.
            new File(task.getFilePath()).delete();
            save(task, 0, 0);
            DownloadTaskDbHelper.getInstance(ContextUtils.getContext()).deleteByHash(task.getId());
            send(DownloadManager.ACTION_CANCEL, task);
        }

        @Override
        public void onTaskCompleted(DownloadTask task, int flag) {
            // Status 2 marks the song row as downloaded, which isDownloaded checks for.
            save(task, task.getDownloadedSize(), 2);
            DownloadTaskDbHelper.getInstance(ContextUtils.getContext()).deleteByHash(task.getId());
            send(DownloadManager.ACTION_FINISH, task);
        }

        @Override
        public void onTaskUpdated(DownloadTask task, int flag, int writes) {
        }

        @Override
        public void onTaskMessage(DownloadTask task, int flag, String message) {
        }

        @Override
        public int getTaskSegmentCount(DownloadTask task, int flag) {
            // DownloadWorker never calls the segment hooks; 0 is returned.
            return 0;
        }

        @Override
        public void onTaskSegmentDone(DownloadTask task, int flag, int segmentCount) {
        }
    };

    /**
     * Gets its context from ContextUtils, which MyApplication.onCreate initialises, so getInstance
     * is expected to be called only after that.
     */
    private final DownloadTaskManager taskManager =
            new DownloadTaskManager(ContextUtils.getContext(), true, listener);

    public static synchronized DownloadStatusManager getInstance() {
        if (instance == null) {
            instance = new DownloadStatusManager();
        }
        return instance;
    }

    /**
     * Stores the song if it is new and queues its download, unless it is queued already.
     */
    public void addTask(AudioInfo info) {
        String hash = info.getHash();
        // Any state other than INT means the hash is already queued, so asking again does nothing.
        if (getStatus(hash) != DownloadTaskConstant.INT.getValue()) {
            return;
        }
        Context context = ContextUtils.getContext();
        // The hash doubles as the URL, so this is the same file the worker would derive, and an
        // earlier partial file is found again.
        File file = DownloadWorker.fileFor(context, hash, info.getFileExt());
        info.setFilePath(file.getPath());
        if (info.getCreateTime() == null) {
            info.setCreateTime(DateUtils.format(new Date()));
        }
        DownloadDbHelper downloads = DownloadDbHelper.getInstance(context);
        // An existing song row only has its path refreshed and keeps its earlier fields and
        // progress; a new song is inserted with zero progress.
        if (downloads.containsHash(hash)) {
            downloads.updateFilePath(hash, file.getPath());
        } else {
            downloads.insert(info);
        }
        DownloadTask task = new DownloadTask();
        task.setId(hash);
        task.setDate(DateUtils.format(new Date()));
        task.setUrl(hash);
        task.setFilePath(file.getPath());
        task.setFileSize(info.getFileSize());
        // Starts from the bytes already on disk; file.length() is 0 when no file exists.
        task.setDownloadedSize(file.length());
        task.setAudioInfo(info);
        DownloadTaskDbHelper tasks = DownloadTaskDbHelper.getInstance(context);
        if (!tasks.containsTask(hash)) {
            tasks.insert(task);
        }
        // ACTION_ADD is broadcast before enqueueing, so screens hear of the task even if
        // enqueueTask throws; that exception is only printed.
        send(DownloadManager.ACTION_ADD, task);
        try {
            taskManager.enqueueTask(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * WAIT or DOWNLOADING while the song is queued, else INT.
     */
    public int getStatus(String hash) {
        // Holds the task manager's lock while iterating its task list.
        synchronized (taskManager) {
            for (DownloadTask task : taskManager.getTasks()) {
                if (task.getId().equals(hash)) {
                    return task.getState();
                }
            }
        }
        // INT is returned when no live task matches, which includes finished songs.
        return DownloadTaskConstant.INT.getValue();
    }

    public void pauseTask(String hash) {
        taskManager.pauseTask(hash);
    }

    public void cancelTask(String hash) {
        taskManager.cancelTask(hash);
    }

    private void save(DownloadTask task, long downloaded, int status) {
        DownloadDbHelper.getInstance(ContextUtils.getContext())
                .updateProgress(task.getId(), task.getFileSize(), downloaded, status);
    }

    private void send(String action, DownloadTask task) {
        // Broadcasts go out through the application context from ContextUtils, not through a
        // screen's context.
        ContextUtils.getContext().sendBroadcast(intent(action, task));
    }

    private Intent intent(String action, DownloadTask task) {
        DownloadMessage message = new DownloadMessage();
        message.setTaskHash(task.getId());
        // The hash is set as both the task hash and the task id of the message.
        message.setTaskId(task.getId());
        Intent intent = new Intent(action);
        intent.putExtra(DownloadManager.KEY_MESSAGE, message);
        return intent;
    }
}
