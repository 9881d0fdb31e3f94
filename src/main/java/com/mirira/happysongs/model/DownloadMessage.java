package com.mirira.happysongs.model;

import java.io.Serializable;

/**
 * What a download broadcast carries: the task it is about.
 */
public class DownloadMessage implements Serializable {
    private String taskHash;
    private String taskId;

    public String getTaskHash() {
        return taskHash;
    }

    public void setTaskHash(String taskHash) {
        this.taskHash = taskHash;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
