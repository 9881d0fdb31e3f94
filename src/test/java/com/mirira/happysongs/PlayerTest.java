/*
 * Plays three finished downloads in PlayVideoActivity through Robolectric's VideoView shadow. Each
 * song gets an empty file at the path DownloadWorker.fileFor gives, a registered media entry and a
 * database row. The list goes into the start intent with the third song selected. The single test
 * then drives seeking, pause, the sleep timer, next and previous with wrap-around, and the error
 * path that re-downloads a broken file from the server.
 */
package com.mirira.happysongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.guiying.module.common.utils.PreferenceHelper;
import com.guiying.module.common.utils.StringUtils;
import com.mirira.happysongs.database.DownloadDbHelper;
import com.mirira.happysongs.libs.download.worker.DownloadWorker;
import com.mirira.happysongs.manager.DownloadStatusManager;
import com.mirira.happysongs.model.AudioInfo;
import com.mirira.happysongs.model.DownloadInfo;
import com.mirira.happysongs.ui.HomeActivity;
import com.mirira.happysongs.ui.video.PlayVideoActivity;
import com.yanzhenjie.permission.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The player over finished downloads. */
public class PlayerTest extends AppHost {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void playsWrapsPausesSleepsAndOffersBrokenFileAgain() throws Exception {
        PreferenceHelper.getInstance().putInt("yszc_ver", 1);
        // sleepTime_KEY 1 is the value the settings dialog stores from its second check box, shown
        // below as 60 minutes.
        PreferenceHelper.getInstance().putInt("free3day_KEY", 3);
        PreferenceHelper.getInstance().putInt("sleepTime_KEY", 1);
        StringUtils.setDayCatid(2846);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Permission.STORAGE);
        ArrayList<DownloadInfo> list = new ArrayList<>();
        String[] paths = new String[3];
        for (int i = 0; i < 3; i++) {
            AudioInfo a = new AudioInfo();
            a.setHash("http://127.0.0.1:" + server.port() + "/media/" + (101 + i) + ".mp4");
            a.setType(1);
            a.setStatus(2);
            a.setFileExt("mp4");
            a.setPic_s("http://127.0.0.1:" + server.port() + "/img/" + (101 + i) + ".png");
            // The file sits where a real download of this hash and extension would be placed. It
            // is left empty, so only the registered media makes it playable.
            paths[i] = DownloadWorker.fileFor(app, a.getHash(), "mp4").getPath();
            a.setFilePath(paths[i]);
            new FileOutputStream(paths[i]).close();
            registerMedia(paths[i]);
            DownloadDbHelper.getInstance(app).insert(a);
            DownloadInfo d = new DownloadInfo();
            d.setDHash(a.getHash());
            d.setAudioInfo(a);
            list.add(d);
        }
        String broken = list.get(1).getDHash(), brokenCover = list.get(1).getAudioInfo().getPic_s();
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent intent = new Intent(app, PlayVideoActivity.class).putExtra("hash", list.get(2).getDHash())
                .putExtra("downList", (Serializable) list);
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(paths[2], shadow.getVideoPath());
        // Fires the prepared callback directly, which must start playback.
        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());
        // A seek in an hour-long video: three quarters of the bar is 45 minutes in.
        shadow.setDuration(3600000);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        SeekBar bar = player.findViewById(R.id.sb_seekbar);
        // Progress 750 lands at 2700000 ms, three quarters of 3600000, so progress is read in
        // thousandths of the duration.
        bar.setProgress(750);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(2700000, video.getCurrentPosition());
        player.findViewById(R.id.btn_video_pause).performClick();
        assertFalse(video.isPlaying());
        player.findViewById(R.id.btn_video_pause).performClick();
        assertTrue(video.isPlaying());

        player.findViewById(R.id.btn_video_sleeptime).performClick();
        assertEquals("60 分 钟 后 停 止 播 放", ((TextView) player.findViewById(R.id.tv_sleep_msg)).getText().toString());
        // After 59 minutes the video still plays; the 60th minute stops it.
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.MINUTES);
        assertTrue(video.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
        assertFalse(video.isPlaying());

        // Next from the third song wraps to the first; previous then goes back from the first to
        // the third, then to the second.
        player.findViewById(R.id.btn_video_playgo).performClick();
        assertEquals(paths[0], shadow.getVideoPath());
        player.findViewById(R.id.btn_video_playback).performClick();
        assertEquals(paths[2], shadow.getVideoPath());
        player.findViewById(R.id.btn_video_playback).performClick();
        assertEquals(paths[1], shadow.getVideoPath());
        // An error on the second song shows the incomplete-file toast, clears its downloaded mark
        // and gives it a nonzero download status.
        shadow.getOnErrorListener().onError(null, 1, 0);
        assertEquals("文件不完整，重新下载...", ShadowToast.getTextOfLatestToast());
        assertFalse(DownloadDbHelper.getInstance(app).isDownloaded(broken));
        assertNotEquals(0, DownloadStatusManager.getInstance().getStatus(broken));
        // The retry after one error is spent: the next healthy song plays from its file, which stays.
        player.findViewById(R.id.btn_video_playgo).performClick();
        assertEquals(paths[0], shadow.getVideoPath());
        assertTrue(new File(paths[0]).exists());
        waitFor(() -> DownloadDbHelper.getInstance(app).isDownloaded(broken));
        // A length of 307302 bytes shows the empty placeholder was rewritten by the new download.
        assertEquals(300 * 1024 + 102, new File(paths[1]).length());
        String cover = null;
        for (DownloadInfo d : DownloadDbHelper.getInstance(app).queryDownloads(1)) {
            if (d.getDHash().equals(broken)) cover = d.getAudioInfo().getPic_s();
        }
        // The cover URL survives the re-download.
        assertEquals(brokenCover, cover);
        // The last song breaks too: once it is gone, next wraps to the first.
        player.findViewById(R.id.btn_video_playback).performClick();
        assertEquals(paths[2], shadow.getVideoPath());
        // The third song fails as well, so next must skip it and wrap to the first.
        shadow.getOnErrorListener().onError(null, 1, 0);
        player.findViewById(R.id.btn_video_playgo).performClick();
        assertEquals(paths[0], shadow.getVideoPath());
    }
}
