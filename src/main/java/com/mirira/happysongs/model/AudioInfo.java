/*
 * Serializable holder for one downloadable song, wrapped by DownloadInfo and carried in that form
 * between screens and services. Every field is read through a plain getter and, except
 * checkStatus, written through a plain setter, with no checks or derived values. conid, pic_s and
 * song_type have the same names as the SongEntity fields.
 */
package com.mirira.happysongs.model;

import java.io.Serializable;

/**
 * A song kept for download. hash is the media URL and the key of the download tables; status 2
 * marks a finished download.
 */
public class AudioInfo implements Serializable {
    private String hash;
    private String songName;
    private String pic_s;
    private int conid;
    private int good_id;
    private int song_type;
    private int type;
    /**
     * An int field defaults to 0, so an instance whose status was never set never counts as the
     * finished value 2 until setStatus is called.
     */
    private int status;
    /**
     * This field has a getter but no setter in this class, so it stays 0 unless it is filled
     * another way, such as by deserialization.
     */
    private int checkStatus;
    private String fileExt;
    private String filePath;
    /**
     * Kept as a long, the same type as the total size that download broadcasts send under
     * KEY_FILE_SIZE.
     */
    private long fileSize;
    private String createTime;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getPic_s() {
        return pic_s;
    }

    public void setPic_s(String pic_s) {
        this.pic_s = pic_s;
    }

    public int getConid() {
        return conid;
    }

    public void setConid(int conid) {
        this.conid = conid;
    }

    public int getGood_id() {
        return good_id;
    }

    public void setGood_id(int good_id) {
        this.good_id = good_id;
    }

    public int getSong_type() {
        return song_type;
    }

    public void setSong_type(int song_type) {
        this.song_type = song_type;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCheckStatus() {
        return checkStatus;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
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

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
