/*
 * Drives the home screen's my-songs grid through real downloads by tapping rows, then reads status
 * from DownloadStatusManager and rows from the download tables. A relay server on loopback takes
 * each held() URL, parks the request on a latch and then redirects to the host's media server, so
 * a test can catch a download while it runs and count requests in arrived. Each grid test builds
 * the activity with set preferences, a chosen network type and storage permission, seeds songs
 * whose hashes are their URLs, and waits for the grid to fill. The last test works the two table
 * helpers directly.
 */
package com.mirira.happysongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.guiying.module.common.utils.PreferenceHelper;
import com.guiying.module.common.utils.StringUtils;
import com.mirira.happysongs.adapter.SongsAdapter;
import com.mirira.happysongs.database.DownloadDbHelper;
import com.mirira.happysongs.database.DownloadTaskDbHelper;
import com.mirira.happysongs.libs.download.DownloadTask;
import com.mirira.happysongs.manager.DownloadStatusManager;
import com.mirira.happysongs.model.AudioInfo;
import com.mirira.happysongs.model.DownloadInfo;
import com.mirira.happysongs.model.DownloadMessage;
import com.mirira.happysongs.receiver.DownloadManager;
import com.mirira.happysongs.ui.HomeActivity;
import com.mirira.happysongs.ui.video.PlayVideoActivity;
import com.sun.net.httpserver.HttpServer;
import com.yanzhenjie.permission.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads from the my-songs grid; the download tables' rules. */
public class DownloadTest extends AppHost {
    /**
     * Status values read back from DownloadStatusManager; a song reads INT before any tap and
     * again after a pause or cancel.
     */
    private static final int INT = 0, WAIT = 1, DOWNLOADING = 2;
    /**
     * Counts requests that reach the relay; reset before each test.
     */
    private static final AtomicInteger arrived = new AtomicInteger();
    /**
     * Replaced before each test and opened after it; volatile because relay handler threads read
     * it.
     */
    private static volatile CountDownLatch hold;
    private static final HttpServer relay;

    static {
        // Redirects to the server's media once `hold` is released, so a download can be caught running.
        try {
            relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // A cached pool lets several parked requests wait at once instead of queueing behind one
        // another.
        relay.setExecutor(Executors.newCachedThreadPool());
        relay.createContext("/", ex -> {
            arrived.incrementAndGet();
            try {
                // Parks for at most 10 s, then redirects even if the latch was never opened.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Redirects to the same path on the media server; -1 means no body.
            ex.getResponseHeaders().set("Location", "http://127.0.0.1:" + server.port() + ex.getRequestURI().getPath());
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        relay.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void holdRelay() {
        hold = new CountDownLatch(1);
        arrived.set(0);
    }

    @After
    public void releaseRelay() {
        // Frees any request still parked so its handler returns.
        hold.countDown();
    }

    static String url(int conid) {
        return "http://127.0.0.1:" + server.port() + "/media/" + conid + ".mp4";
    }

    /**
     * The same media path through the relay, so fetching it waits on hold.
     */
    private static String held(int conid) {
        return "http://127.0.0.1:" + relay.getAddress().getPort() + "/media/" + conid + ".mp4";
    }

    /**
     * The hash doubles as the song name; type and status drive the tables' filters, as the last
     * test shows.
     */
    private static AudioInfo song(String hash, int type, int status) {
        AudioInfo a = new AudioInfo();
        a.setHash(hash);
        a.setSongName(hash);
        a.setType(type);
        a.setStatus(status);
        a.setFileExt("mp4");
        return a;
    }

    private static int status(String hash) {
        return DownloadStatusManager.getInstance().getStatus(hash);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Each hash is inserted as a type-1 song with status 0 before setup; the method returns once
     * the grid shows them all.
     */
    private HomeActivity home(int networkType, String... hashes) throws Exception {
        PreferenceHelper.getInstance().putInt("yszc_ver", 1);
        PreferenceHelper.getInstance().putInt("free3day_KEY", 3);
        StringUtils.setDayCatid(2846);
        network(networkType);
        shadowOf(app).grantPermissions(Permission.STORAGE);
        for (String h : hashes) DownloadDbHelper.getInstance(app).insert(song(h, 1, 0));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView grid = home.findViewById(R.id.my_recycler);
        waitFor(() -> grid.getAdapter().getItemCount() == hashes.length);
        return home;
    }

    private static SongsAdapter.MyHolder row(HomeActivity home, int i) {
        // Runs 50 ms of the paused main looper so pending posts and layout land before the holder
        // is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return (SongsAdapter.MyHolder) ((RecyclerView) home.findViewById(R.id.my_recycler)).findViewHolderForAdapterPosition(i);
    }

    private static void tap(HomeActivity home, int i) {
        row(home, i).itemView.performClick();
    }

    @Test
    public void tapDownloadsPausesResumesAndFinishes() throws Exception {
        String h = held(101);
        HomeActivity home = home(ConnectivityManager.TYPE_WIFI, h);
        tap(home, 0);
        // The tap starts the download, and its one request is now parked at the relay.
        waitFor(() -> status(h) == DOWNLOADING && arrived.get() == 1);
        // A tap while running pauses it: status returns to INT, the task row stays for a later
        // resume, and the song is not marked downloaded.
        tap(home, 0);
        waitFor(() -> status(h) == INT);
        assertTrue(DownloadTaskDbHelper.getInstance(app).containsTask(h));
        assertFalse(DownloadDbHelper.getInstance(app).isDownloaded(h));
        // With the relay open, a third tap resumes and the download completes.
        hold.countDown();
        tap(home, 0);
        waitFor(() -> DownloadDbHelper.getInstance(app).isDownloaded(h));
        SongsAdapter.MyHolder row = row(home, 0);
        DownloadInfo item = (DownloadInfo) row.itemView.getTag();
        // The server's file for conid 101 is 300 KiB plus 101 bytes; the file, the row's size and
        // the hidden progress area all show completion, and the task row is gone.
        long size = 300 * 1024 + 101;
        assertEquals(size, new File(item.getAudioInfo().getFilePath()).length());
        assertEquals(size, item.getDownloadedSize());
        assertEquals(View.GONE, row.downloadContainer.getVisibility());
        assertFalse(DownloadTaskDbHelper.getInstance(app).containsTask(h));
        // Tapping a downloaded row opens the player with its hash.
        row.itemView.performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(h, play.getStringExtra("hash"));
    }

    @Test
    public void tapOnWaitingCancelsAndGoneUrlReportsError() throws Exception {
        String a = held(101), b = url(102), gone = url(999);
        HomeActivity home = home(ConnectivityManager.TYPE_WIFI, a, b, gone);
        // a occupies the running slot while parked on the relay, so b queues as WAIT.
        tap(home, 0);
        tap(home, 1);
        assertEquals(WAIT, status(b));
        // Tapping a waiting row cancels it outright: back to INT and no task row.
        tap(home, 1);
        assertEquals(INT, status(b));
        assertFalse(DownloadTaskDbHelper.getInstance(app).containsTask(b));
        // gone has no file on the server; once a is released the queue reaches it and an error is
        // broadcast.
        tap(home, 2);
        hold.countDown();
        waitFor(() -> errorFor(gone));
        assertTrue(DownloadDbHelper.getInstance(app).isDownloaded(a));
        assertFalse(DownloadDbHelper.getInstance(app).isDownloaded(gone));
        assertEquals(INT, status(gone));
        assertFalse(DownloadDbHelper.getInstance(app).isDownloaded(b));
        // The cancelled b leaves no file at its path.
        assertFalse(new File(((DownloadInfo) row(home, 1).itemView.getTag()).getAudioInfo().getFilePath()).exists());
    }

    /**
     * Searches every broadcast sent so far for an error whose message names the hash.
     */
    private boolean errorFor(String hash) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (DownloadManager.ACTION_ERROR.equals(i.getAction())
                    && hash.equals(((DownloadMessage) i.getSerializableExtra(DownloadManager.KEY_MESSAGE)).getTaskHash())) return true;
        }
        return false;
    }

    @Test
    public void mobileDataWarnsOnceAndNoNetworkToasts() throws Exception {
        String a = held(101), b = url(102), c = url(103);
        HomeActivity home = home(ConnectivityManager.TYPE_MOBILE, a, b, c);
        // On mobile data the first tap shows a warning dialog and leaves the song at INT.
        tap(home, 0);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("流量下载提醒", shadowOf(warning).getTitle());
        assertEquals(INT, status(a));
        // Accepting the warning starts the download.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(INT, status(a));
        // A later tap queues at once and no new dialog appears, so the warning shows only once.
        tap(home, 1);
        assertEquals(WAIT, status(b));
        assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
        // With no network, a tap only shows a toast and the song stays at INT.
        network(-1);
        tap(home, 2);
        assertEquals("请确保网络连接正常", ShadowToast.getTextOfLatestToast());
        assertEquals(INT, status(c));
        // Opening the relay lets a finish, so the queued b runs and completes.
        hold.countDown();
        waitFor(() -> DownloadDbHelper.getInstance(app).isDownloaded(b));
    }

    @Test
    public void tablesFilterOrderAndForget() {
        DownloadDbHelper db = DownloadDbHelper.getInstance(app);
        // queryDownloads filters by type, status 2 marks a song as downloaded, and containsHash
        // finds a row whatever its status.
        db.insert(song("c", 1, 2));
        db.insert(song("b", 0, 2));
        db.insert(song("a", 1, 0));
        assertEquals("[c, a]", hashes(db.queryDownloads(1)));
        assertEquals("[b]", hashes(db.queryDownloads(0)));
        assertTrue(db.isDownloaded("c"));
        assertFalse(db.isDownloaded("a"));
        assertTrue(db.containsHash("a"));
        // By the reads, updateProgress's second argument sets the file size and its third the
        // downloaded size; a sits at index 1, after c.
        db.updateProgress("a", 10, 4, 0);
        assertEquals(4, db.queryDownloads(1).get(1).getDownloadedSize());
        assertEquals(10, db.queryDownloads(1).get(1).getAudioInfo().getFileSize());
        // Deleting c removes it from both the hash check and the type-1 list.
        db.deleteByHash("c");
        assertFalse(db.containsHash("c"));
        assertEquals("[a]", hashes(db.queryDownloads(1)));
        DownloadTaskDbHelper tasks = DownloadTaskDbHelper.getInstance(app);
        // The task table is checked by the task id, which the grid tests look up by song hash.
        DownloadTask t = new DownloadTask();
        t.setId("a");
        tasks.insert(t);
        assertTrue(tasks.containsTask("a"));
        assertFalse(tasks.containsTask("b"));
        tasks.deleteByHash("a");
        assertFalse(tasks.containsTask("a"));
    }

    private static String hashes(List<DownloadInfo> list) {
        List<String> out = new ArrayList<>();
        for (DownloadInfo d : list) out.add(d.getDHash());
        return out.toString();
    }
}
