/*
 * Plain holder for one download job. It is shared by the queue, by the worker that fills in its
 * sizes, and by the listener that saves it. id is the song hash, and both download tables are
 * keyed on it.
 */
package com.mirira.happysongs.libs.download;

import com.mirira.happysongs.libs.download.worker.DownloadWorker;
import com.mirira.happysongs.model.AudioInfo;

/**
 * One queued download. state holds a DownloadTaskConstant value; the sizes are filled in by the
 * worker while it runs.
 */
public class DownloadTask {
    /**
     * Key for queue lookups and database rows; DownloadStatusManager sets it to the same string as
     * url.
     */
    private String id;
    private String date;
    private int state;
    private DownloadWorker worker;
    private String url;
    private String filePath;
    /**
     * Total bytes. It is 0 when the server sends no length, and once the download finishes it is
     * set to the bytes written.
     */
    private long fileSize;
    /**
     * Bytes on disk so far, including any part kept from an earlier run when resuming.
     */
    private long downloadedSize;
    private AudioInfo audioInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public DownloadWorker getWorker() {
        return worker;
    }

    public void setWorker(DownloadWorker worker) {
        this.worker = worker;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
    }
}
