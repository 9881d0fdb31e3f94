/*
 * Adds task lifecycle events to the transfer callbacks: waiting, started, failed, cancelled,
 * paused and completed. DownloadTaskManager both implements it internally and forwards each event
 * to one supplied by its caller.
 */
package com.mirira.happysongs.libs.download.listener;

import com.mirira.happysongs.libs.download.DownloadTask;

public interface DownloadListener extends BaseDownloadListener{

    void onTaskWaiting(DownloadTask task);// 等候下载任务开始
    void onTaskStarted(DownloadTask task, int flag);// 任务开始下载
    void onTaskFailed(DownloadTask task, String filePath);// 一个下载任务失败
    void onTaskCancelled(DownloadTask task); // 任务被用户手动取消
    void onTaskPaused(DownloadTask task, int flag);// 任务被手动暂停
    void onTaskCompleted(DownloadTask downloadTask, int flag);// 任务结束

}
