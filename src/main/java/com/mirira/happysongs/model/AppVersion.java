package com.mirira.happysongs.model;

/**
 * The app's latest version: its code, the lowest code that needn't upgrade, the notes
 * ("name@line@line") and the URL of its APK.
 */
public class AppVersion {
    private int ver;
    private int constraint;
    private String msg;
    private String url;

    public int getVer() {
        return ver;
    }

    public int getConstraint() {
        return constraint;
    }

    public String getMsg() {
        return msg;
    }

    public String getUrl() {
        return url;
    }
}
