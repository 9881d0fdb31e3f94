/*
 * Plays a list of downloaded videos passed in the intent, starting at the entry whose hash matches
 * the extra, and moves through it on completion or with the previous and next buttons. Each play
 * goes through a storage-permission request; only a granted request reaches playVideo. playVideo
 * plays the local file or, if it is missing, deletes the download record, broadcasts a cancel and
 * a refresh, and drops the entry. One main-thread Handler drives auto-hiding controls,
 * once-a-second progress updates and the sleep timer. Seek bar positions run from 0 to 1000 as a
 * fraction of the duration.
 */
package com.mirira.happysongs.ui.video;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.guiying.module.common.utils.PreferenceHelper;
import com.guiying.module.common.utils.StringUtils;
import com.guiying.module.common.utils.ToastUtils;
import com.mirira.happysongs.R;
import com.mirira.happysongs.util.PlayCountUpdater;
import com.mirira.happysongs.util.SoundManager;
import com.mirira.happysongs.model.AudioInfo;
import com.mirira.happysongs.model.DownloadInfo;
import com.mirira.happysongs.model.DownloadMessage;
import com.mirira.happysongs.ui.base.BaseActivity;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.util.List;

public class PlayVideoActivity extends BaseActivity {

    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Has the same value as PERMISSION_REQUEST_CODE, so onFailed shows the denial toast for the
     * storage request made in playCurrent.
     */
    private static final int DENIED_REQUEST_CODE = 100;
    private static final int SETTING_REQUEST_CODE = 300;
    private RelativeLayout sleepLayout;
    private TextView sleepMessage;
    private ImageButton sleepCloseButton;
    private LinearLayout progressLayout;
    private TextView progressText;
    VideoView videoView;
    private View topView;
    private ImageButton homeButton;
    private ImageButton playPreviousButton;
    private ImageButton pauseButton;
    private ImageButton playNextButton;
    private ImageButton sleepTimeButton;
    private View bottomView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Never set to true in this class, so dragging only moves the time text and the seek happens
     * when the thumb is released.
     */
    private boolean canSeek = false;

    private List<DownloadInfo> downloadList;
    /**
     * Index into downloadList of the entry playing or about to play; the buttons and the
     * completion listener wrap it at both ends.
     */
    private int currentIndex = 0;
    private Context context;
    /**
     * Milliseconds before the top and bottom bars hide after the last interaction.
     */
    private static final int CONTROLS_HIDE_DELAY = 3000;
    private static final int MSG_HIDE_CONTROLS = 1;
    private static final int MSG_UPDATE_PROGRESS = 2;
    private int sleepTick = 0;
    /**
     * Read from preferences when the sleep button is pressed; 1 selects 60 minutes, any other
     * value 30.
     */
    private int sleepMode ;
    /**
     * Set to 1 by the error listener so the next playVideo deletes the current file and takes the
     * missing-file path.
     */
    private int errorRetry = 0;
    /**
     * Hash from the intent that picks the starting entry; an empty value means start at the first.
     */
    private String hash;
    private int pendingCount = 0;

    /**
     * Static, so one listener set through setOnAudioRemovedListener serves every instance of this
     * activity until replaced.
     */
    private static OnAudioRemovedListener removeListener;

    /**
     * Last duration in ms read by updateProgress; the seek bar uses it to turn 0–1000 progress
     * into a position, so it is 0 until the first update.
     */
    private long duration;
    /**
     * Whether the bars are shown; showControls and hideControls check it so repeated calls don't
     * start a second progress loop.
     */
    private boolean controlsVisible;
    /**
     * True while the user drags the seek bar; progress updates leave the bar alone so they don't
     * fight the drag.
     */
    private boolean seeking;
    /** True while playback is paused for buffering; only then does buffering's end restart it. */
    private boolean bufferingPaused;
    @Override
    public int getLayoutId() {
        return R.layout.activity_play_video;
    }
    @Override
    public void initView() {
        sleepLayout = findViewById(R.id.rel_sleep);
        sleepMessage = findViewById(R.id.tv_sleep_msg);
        sleepCloseButton = findViewById(R.id.ib_sleep_close);
        progressLayout = findViewById(R.id.lin_progress);
        progressText = findViewById(R.id.tv_progress_txt);
        videoView = findViewById(R.id.video_view);
        topView = findViewById(R.id.top_view);
        homeButton = findViewById(R.id.btn_video_home);
        playPreviousButton = findViewById(R.id.btn_video_playback);
        pauseButton = findViewById(R.id.btn_video_pause);
        playNextButton = findViewById(R.id.btn_video_playgo);
        sleepTimeButton = findViewById(R.id.btn_video_sleeptime);
        bottomView = findViewById(R.id.bottom_view);
        currentTimeText = findViewById(R.id.tv_time_current);
        totalTimeText = findViewById(R.id.tv_time_total);
        seekBar = findViewById(R.id.sb_seekbar);
    }
    /**
     * Runs once when the sleep delay expires. It sets the message for the chosen mode and pauses,
     * then clears bufferingPaused so a later buffering-end event cannot restart playback. Last it
     * refreshes the play button.
     */
    Runnable sleepRunnable = new Runnable() {
        @Override
        public void run() {

            sleepMessage.setText("30\u5206\u949f"+" "+"睡眠时间已到"+" "+"停止播放");
            if(sleepMode==1){
                sleepMessage.setText("60\u5206\u949f"+" "+"睡眠时间已到"+" "+"停止播放");
            }
            videoView.pause();
            bufferingPaused = false;
            updatePlayButton();
        }
    };
    @Override
    public void initData() {
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        playPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps backwards: with 3 entries, index 0 goes to 2.
                if (currentIndex == 0) {
                    currentIndex = downloadList.size() - 1;
                } else {
                    currentIndex = currentIndex - 1;
                }
                playCurrent();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The auto-hide is re-armed so the bars stay up for another three seconds after a
                // tap.
                togglePlayPause();
                showControls(CONTROLS_HIDE_DELAY);
            }
        });
        playNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps forwards: with 3 entries, index 2 becomes 3, then 0. After the last entry
                // was removed, the index already equals the size and goes past it.
                currentIndex += 1;
                if (currentIndex >= downloadList.size()) {
                    currentIndex = 0;
                }
                playCurrent();
            }
        });
        sleepTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ToastUtils.showShort("进入睡眠模式...");

                sleepLayout.setVisibility(View.VISIBLE);
                // The default 0 selects the 30-minute mode when nothing has been stored.
                sleepMode =  PreferenceHelper.getInstance().getInt("sleepTime_KEY",0);

                if(sleepMode==1){
                    sleepMessage.setText("60 分 钟 后 停 止 播 放");
                }else{
                    sleepMessage.setText("30 分 钟 后 停 止 播 放");
                }

                scheduleSleepTimer();

            }
        });
        sleepCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ToastUtils.showShort("退出睡眠模式...");
                sleepLayout.setVisibility(View.GONE);
                // Removing the pending runnable is what leaves sleep mode; hiding the panel alone
                // would not stop the timer.
                handler.removeCallbacks(sleepRunnable);
            }
        });
        // Tapping the video area brings back the bars and restarts their three-second timer.
        findViewById(R.id.lin_touch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControls(CONTROLS_HIDE_DELAY);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }

                // Progress is per mille of the duration: for a 200000 ms video, progress 250 gives
                // 50000 ms.
                long newPosition = (duration * progress) / 1000L;
                String time = StringUtils.formatTime(newPosition);
                if (canSeek) {
                    videoView.seekTo((int) newPosition);
                }
                if (currentTimeText != null) {
                    currentTimeText.setText(time);
                }
            }

            public void onStartTrackingTouch(SeekBar bar) {
                seeking = true;
                // 3000 × 1200 = 3,600,000 ms, an hour, so the bars stay up for the whole drag;
                // progress messages stop so they don't move the thumb under the finger.
                showControls(CONTROLS_HIDE_DELAY * 1200);
                handler.removeMessages(MSG_UPDATE_PROGRESS);
            }

            public void onStopTrackingTouch(SeekBar bar) {
                if (!canSeek) {
                    // Uses the bar's final value: progress 500 of a 240000 ms video seeks to
                    // 120000 ms.
                    videoView.seekTo((int) (duration * bar.getProgress() / 1000));
                }
                showControls(CONTROLS_HIDE_DELAY);
                handler.removeMessages(MSG_UPDATE_PROGRESS);
                // Ensure that progress is properly updated in the future,
                // the call to showControls() does not guarantee this because it is a
                // no-op if we are already showing.
                seeking = false;
                handler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, 1000);

            }
        });
    }
    /** Stops playback after 60 minutes in sleep mode 1, otherwise after 30 minutes. */
    void scheduleSleepTimer(){
        // 30 × 60 × 1000 = 1,800,000 ms; mode 1 doubles it to 3,600,000 ms.
        long sleepDelay  = 30*60*1000L;

        if(sleepMode==1){
            sleepDelay = 60*60*1000L;
        }

        // A press while a timer is pending replaces it.
        handler.removeCallbacks(sleepRunnable);
        handler.postDelayed(sleepRunnable,sleepDelay);

    }
    /**
     * Replaces any earlier listener; passing null stops removal notices.
     */
    public static void setOnAudioRemovedListener(OnAudioRemovedListener listener) {
        removeListener = listener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // The list extra must be present and hold DownloadInfo entries; the hash only picks the
        // start index.
        downloadList = (List<DownloadInfo>) getIntent().getSerializableExtra("downList");
        hash = (String) getIntent().getSerializableExtra("hash");
        if (StringUtils.isEmpty(hash)) {
            currentIndex = 0;
        } else {

            // The first entry whose hash matches wins; if none matches, currentIndex keeps its
            // initial 0.
            int size = downloadList.size();
            for (int i = 0; i < size; i++) {
                DownloadInfo downloadInfo = downloadList.get(i);
                if (downloadInfo.getDHash().equals(hash)) {
                    currentIndex = i;
                    break;
                }
            }
        }
        setupPlayer();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Sound from SoundManager is paused while this screen is in front and resumed in
        // onDestroy.
        SoundManager.pauseSound();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SoundManager.resumeSound();
        // The sleep runnable is removed so it cannot touch views after the activity is gone.
        handler.removeCallbacks(sleepRunnable);
        stopVideo();
    }
    private void setupPlayer() {
        // The spinner stays until onPrepared or the end of buffering hides it.
        progressLayout.setVisibility(View.VISIBLE);
        showControls(CONTROLS_HIDE_DELAY);
        // Buffering events are listened for only on API 17 and above; on older versions no spinner
        // appears while playback buffers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    switch (what) {
                        // Pauses during buffering and shows the spinner, then restarts when
                        // buffering ends, unless the user or the sleep timer paused it.
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            if (videoView.isPlaying()) {
                                videoView.pause();
                                bufferingPaused = true;
                                progressLayout.setVisibility(View.VISIBLE);
                            }
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            if (bufferingPaused) {
                                videoView.start();
                            }
                            bufferingPaused = false;
                            progressLayout.setVisibility(View.GONE);
                            break;
                    }
                    // Returning true marks every info event as handled.
                    return true;
                }
            });
        }
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                progressLayout.setVisibility(View.GONE);
                // Playback starts as soon as the file is ready, so a new entry plays without a
                // tap.
                videoView.start();
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                // Advances automatically and loops to the first entry after the last.
                currentIndex += 1;
                if (currentIndex == downloadList.size()) {
                    currentIndex = 0;
                }
                playCurrent();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                ToastUtils.showShort("文件不完整，请重新下载...");
                Log.e("文件不完整=====1111","======");
                // The next playVideo deletes this file, so a file that fails to play is removed
                // and its download dropped on that pass.
                errorRetry = 1;
                playCurrent();
                // Returning true marks the error handled, so the player does not go on to its
                // default error handling.
                return true;
            }
        });
        playCurrent();
    }

    /** Requests storage permission; playback starts once it is granted. */
    void playCurrent(){
        // Every play, including auto-advance and the error retry, goes through this request; the
        // player only starts from permissionListener.onSucceed.
        AndPermission.with(this)
                .requestCode(PERMISSION_REQUEST_CODE)
                .permission(Permission.STORAGE)
                .callback(permissionListener)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {

                        AndPermission
                                .rationaleDialog(PlayVideoActivity.this, rationale)
                                .show();
                    }
                })

                .start();

    }
    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
            if (requestCode == PERMISSION_REQUEST_CODE) {

                playVideo();
            }
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            if (requestCode == DENIED_REQUEST_CODE) {
                ToastUtils.showShort("你拒绝了我们的权限申请，真是不能愉快的玩耍了！");
            }

            // When the user has chosen never to be asked again, the system settings screen is
            // offered instead.
            if (AndPermission.hasAlwaysDeniedPermission(PlayVideoActivity.this, deniedPermissions)) {
                AndPermission.defaultSettingDialog(PlayVideoActivity.this, SETTING_REQUEST_CODE)
                        .show();
            }
        }
    };
    void playVideo() {
        // Whatever was playing is stopped before the next path is loaded.
        stopVideo();
        currentTimeText.setText("");
        totalTimeText.setText("");
        progressLayout.setVisibility(View.VISIBLE);
        showControls(CONTROLS_HIDE_DELAY);
        try {
            // An empty list or an out-of-range index throws here and lands in the catch, which
            // only hides the spinner.
            DownloadInfo download = downloadList.get(currentIndex);
            AudioInfo audio = download.getAudioInfo();
            String url = audio.getFilePath();

            Log.e("=====url=====","======"+url);
            boolean isExists = false;
            if (!StringUtils.isEmpty(url)) {

                File file = new File(url);
                if(errorRetry==1){
                    // Runs before the exists check, so the one retry after an error takes the
                    // missing-file branch; later songs play from their files again.
                    errorRetry = 0;
                    new File(url).delete();
                }
                isExists = file.exists();
            }
            if (isExists) {
                videoView.setVideoPath(url);
                Log.e("=====playVideo=====","======"+download.getAudioInfo().getConid());
                // A play is reported only when the local file exists.
                PlayCountUpdater.reportPlay(download.getAudioInfo().getConid());
            } else {
                // The file is missing or broken: drop the download and tell the download service
                Log.e("文件不完整=====222","======"+url);
                ToastUtils.showShort("文件不完整，重新下载...");
                // The database row is removed by hash; the cancel broadcast carries that same hash
                // as both task hash and task id, and the refresh broadcast follows it.
                com.mirira.happysongs.database.DownloadDbHelper.getInstance(context).deleteByHash(download.getDHash());
                DownloadMessage downloadMessage = new DownloadMessage();
                downloadMessage.setTaskHash(download.getDHash());
                downloadMessage.setTaskId(download.getDHash());
                Intent intentOut = new Intent("com.zlm.hp.download.music.cancel");
                intentOut.putExtra("com.mirira.happysongs.dm.key", downloadMessage);
                // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps in the stopped state get
                // these broadcasts.
                intentOut.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(intentOut);
                Intent intentRefresh = new Intent("com.zlm.hp.download.update.music");
                intentRefresh.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(intentRefresh);

                // Removing the entry leaves currentIndex on the one after it, or on the size when
                // it was last.
                downloadList.remove(currentIndex);
                if (removeListener != null) {
                    removeListener.onAudioRemoved(download.getAudioInfo());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            progressLayout.setVisibility(View.GONE);
        }
    }

    public interface OnAudioRemovedListener {
        void onAudioRemoved(AudioInfo audioInfo);
    }

    /**
     * Refreshes the bar, the secondary bar and the time labels from the player and returns the
     * position in ms, or 0 while the user is seeking. For example, 30000 of 120000 ms sets
     * progress 250, and a 45% buffer sets secondary progress 450.
     */
    private long updateProgress() {
        if (videoView == null || seeking) {
            return 0;
        }

        long position = videoView.getCurrentPosition();
        long duration = videoView.getDuration();

        if (seekBar != null) {
            if (duration > 0) {
                long pos = 1000L * position / duration;
                seekBar.setProgress((int) pos);
            }
            int percent = videoView.getBufferPercentage();
            seekBar.setSecondaryProgress(percent * 10);
        }

        // Stored for the seek bar listener, which turns its progress back into a position.
        this.duration = duration;

        if (totalTimeText != null) {
            totalTimeText.setText(StringUtils.formatTime(this.duration));
        }
        if (currentTimeText != null) {
            currentTimeText.setText(StringUtils.formatTime(position));
        }
        return position;
    }

    /**
     * Created on the thread that builds the activity, the main thread; it both hides the bars and
     * runs the progress loop.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            long pos;
            switch (msg.what) {
                case MSG_HIDE_CONTROLS:
                    hideControls();
                    break;
                case MSG_UPDATE_PROGRESS:
                    pos = updateProgress();
                    if (!seeking && controlsVisible) {
                        msg = obtainMessage(MSG_UPDATE_PROGRESS);
                        // Aligns the next update to the next whole second of playback: at 12340 ms
                        // it waits 660 ms. The loop ends once the bars hide or a drag starts.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));

                        updatePlayButton();
                    }
                    break;
            }
        }
    };

    private void updatePlayButton() {
        if (videoView == null) {
            return;
        }
        if (videoView.isPlaying()) {
            pauseButton.setImageResource(R.drawable.btn_pause);

        } else {
            pauseButton.setImageResource(R.drawable.bofang_btn_play);

        }
    }
    /**
     * timeout is in ms; 0 shows the bars without scheduling a hide. The progress loop starts only
     * when the bars go from hidden to shown, so repeated calls only push the hide time back.
     */
    public void showControls(int timeout) {
        if (!controlsVisible) {
            controlsVisible = true;
            updatePlayButton();
            topView.setVisibility(View.VISIBLE);
            bottomView.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);

        }
        if (timeout != 0) {
            handler.removeMessages(MSG_HIDE_CONTROLS);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_HIDE_CONTROLS), timeout);

        }
    }
    /**
     * The progress loop stops along with the bars, since nothing visible needs updating.
     */
    private void hideControls() {
        if (controlsVisible) {
            handler.removeMessages(MSG_UPDATE_PROGRESS);
            topView.setVisibility(View.GONE);
            bottomView.setVisibility(View.GONE);
            controlsVisible = false;
        }
    }
    private void togglePlayPause() {
        // A manual play or pause takes over from buffering, so the end of buffering won't restart
        // a video the user paused.
        bufferingPaused = false;
        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            videoView.start();
        }
        updatePlayButton();
    }
    private void stopVideo() {
        // Any exception from stopPlayback is printed and ignored so callers carry on.
        try {
            videoView.stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
