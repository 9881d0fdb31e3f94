package com.mirira.happysongs.util;

import android.media.MediaPlayer;

import com.guiying.module.common.utils.ContextUtils;
import com.mirira.happysongs.R;

/**
 * Launch sound and looping background music. startMusic / pauseMusic follow the activities'
 * onResume / onPause; pauseSound / resumeSound hold the music off while the player is open.
 */
public class SoundManager {
    private static MediaPlayer launchPlayer;
    private static MediaPlayer bgPlayer;
    private static boolean held = false;

    public static void playLaunchMusic() {
        // Kept in a field so the player is not collected while it plays.
        launchPlayer = MediaPlayer.create(ContextUtils.getContext(), R.raw.launch_music);
        if (launchPlayer == null) {
            return;
        }
        launchPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
                if (launchPlayer == mp) {
                    launchPlayer = null;
                }
            }
        });
        launchPlayer.start();
    }

    public static void playBgMusic() {
        if (bgPlayer == null) {
            bgPlayer = MediaPlayer.create(ContextUtils.getContext(), R.raw.bg_music);
            if (bgPlayer == null) {
                return;
            }
            bgPlayer.setLooping(true);
        }
        if (!held && !bgPlayer.isPlaying()) {
            bgPlayer.start();
        }
    }

    public static void startMusic() {
        if (bgPlayer != null && !held && !bgPlayer.isPlaying()) {
            bgPlayer.start();
        }
    }

    public static void pauseMusic() {
        if (bgPlayer != null && bgPlayer.isPlaying()) {
            bgPlayer.pause();
        }
    }

    public static void pauseSound() {
        held = true;
        pauseMusic();
    }

    /**
     * Runs in the player's onDestroy, after the screen below has resumed, so it restarts the music.
     */
    public static void resumeSound() {
        held = false;
        startMusic();
    }
}
