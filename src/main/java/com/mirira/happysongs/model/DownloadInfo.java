package com.mirira.happysongs.model;

import java.io.Serializable;

/**
 * One row of "my songs": the song, its hash and how many bytes are on disk.
 */
public class DownloadInfo implements Serializable {
    private String dHash;
    private AudioInfo audioInfo;
    private long downloadedSize;

    public String getDHash() {
        return dHash;
    }

    public void setDHash(String dHash) {
        this.dHash = dHash;
    }

    public AudioInfo getAudioInfo() {
        return audioInfo;
    }

    public void setAudioInfo(AudioInfo audioInfo) {
        this.audioInfo = audioInfo;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }
}
