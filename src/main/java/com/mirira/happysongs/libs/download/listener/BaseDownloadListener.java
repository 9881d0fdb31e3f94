/*
 * Declares the callbacks a download reports while transferring: written data, messages, progress
 * changes and finished segments. It also asks the receiver for the task's segment count, and every
 * call carries an int flag.
 */
package com.mirira.happysongs.libs.download.listener;

import com.mirira.happysongs.libs.download.DownloadTask;

public interface BaseDownloadListener {

    void onTaskUpdated(DownloadTask task, int flag, int writes);  // 分片数据更新
    void onTaskMessage(DownloadTask downloadTask, int flag, String message);// 下载过程中出现错误
    int getTaskSegmentCount(DownloadTask downloadTask, int flag); // 获取任务的分片数量
    void onTaskProgress(DownloadTask downloadTask, int flag, int progress);// 下载过程中出现进度变化
    void onTaskSegmentDone(DownloadTask downloadTask, int flag, int segmentCount);// 一个子分片下载结束

}
