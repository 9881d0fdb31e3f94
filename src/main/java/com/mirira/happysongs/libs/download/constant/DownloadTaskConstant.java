/*
 * Enumerates the states a download task moves through, each tied to a fixed int code that tasks
 * store as their state.
 */
package com.mirira.happysongs.libs.download.constant;

public enum DownloadTaskConstant {
    INT(0),//初始状态
    WAIT(1),//等待
    DOWNLOADING(2),//下载中
    PAUSE(3),//暂停
    CANCEL(4),//取消
    ERROR(5);//下载失败

    private int value = 0;
    private DownloadTaskConstant(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }

    /**
     * Names match case-sensitively, and an unknown name or null falls back to INT's code, so
     * "PAUSE" gives 3 but "pause" gives 0.
     */
    public static int getValueByName(String name) {
        for (DownloadTaskConstant c : DownloadTaskConstant.values()) {
            if (c.name().equals(name)) {
                return c.getValue();
            }
        }
        return INT.getValue();
    }
}
