package com.mirira.happysongs.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The framework VideoView with release(), which stops playback and frees the player.
 */
public class VideoView extends android.widget.VideoView {

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void release() {
        stopPlayback();
    }
}
