package com.mirira.happysongs.util;

import com.mirira.happysongs.api.HappySongsApi;

/**
 * Tells the server that a song was played; the answer is not awaited.
 */
public class PlayCountUpdater {

    public static void reportPlay(int conid) {
        HappySongsApi.reportPlay(conid);
    }
}
