/*
 * Exercises the home screen and SongPresenter against the test server reached through server.
 * Before each test a connected Wi-Fi network, storage permission and accepted privacy consent are
 * set. Most tests seed the local databases and preferences, build HomeActivity, then poll with
 * waitFor until asynchronous loads reach the RecyclerView adapters or dialogs. quietDay marks
 * today's free song and notice as already handled, so neither dialog gets in the way. The
 * presenter test uses a bare SongListView and swaps, by reflection, the server's per-category
 * version table to tell a network load from a cached one. exitStatus traps System.exit so exit
 * paths can be asserted without stopping the JVM.
 */
package com.mirira.happysongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.guiying.module.common.utils.PreferenceHelper;
import com.guiying.module.common.utils.StringUtils;
import com.mirira.happysongs.database.DownloadDbHelper;
import com.mirira.happysongs.database.MainDataDbHelper;
import com.mirira.happysongs.database.OrderDataDbHelper;
import com.mirira.happysongs.database.SongCacheDao;
import com.mirira.happysongs.dialog.FreeSongDialogFragment;
import com.mirira.happysongs.model.AudioInfo;
import com.mirira.happysongs.model.OrderEntity;
import com.mirira.happysongs.model.SongEntity;
import com.mirira.happysongs.ui.HomeActivity;
import com.mirira.happysongs.ui.LancherActivity;
import com.mirira.happysongs.ui.SongListView;
import com.mirira.happysongs.ui.SongPresenter;
import com.mirira.happysongs.ui.songinfo.SongInfoActivity;
import com.yanzhenjie.permission.Permission;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The home screen, and SongPresenter's version / cache choice. */
public class HomeScreenTest extends AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceHelper prefs = PreferenceHelper.getInstance();

    /**
     * This is the baseline every test starts from; tests that need the privacy dialog set yszc_ver
     * back to 0 themselves.
     */
    @Before
    public void wifiStorageAndConsent() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        shadowOf(app).grantPermissions(Permission.STORAGE);
        prefs.putInt("yszc_ver", 1);
    }

    @Test
    public void launchPlaysSoundThenOpensHomeAfterTwoSeconds() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The clock is read before setup, so the idle below is measured from the launcher's own
        // start. If setup took 5 ms, idleFor gets 1994 ms and brings the clock to start + 1999,
        // exactly 1 ms short of the switch.
        long start = SystemClock.uptimeMillis();
        LancherActivity launcher = Robolectric.buildActivity(LancherActivity.class).setup().get();
        // The first player created is the launch sound, and it must already be playing when setup
        // returns.
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.launch_music),
                players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(start + 1999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        waitFor(() -> count(home, R.id.shop_recycler) > 0 && count(home, R.id.my_recycler) > 0);
    }

    @Test
    public void privacyDeclineExitsAndAcceptIsRemembered() throws Exception {
        prefs.putInt("yszc_ver", 0);
        home();
        final Dialog first = privacyDialog();
        // Declining asks for exit status 0 and leaves the stored consent version at 0.
        assertEquals(Integer.valueOf(0), exitStatus(() -> first.findViewById(R.id.btn_bty).performClick()));
        assertEquals(0, prefs.getInt("yszc_ver", 0));
        home();
        Dialog second = privacyDialog();
        // Without consent, each new activity shows a dialog of its own.
        assertNotSame(first, second);
        second.findViewById(R.id.btn_ty).performClick();
        assertFalse(second.isShowing());
        assertEquals(1, prefs.getInt("yszc_ver", 0));
        home();
        // Once accepted, no further privacy dialog is shown, so the last one found is still the
        // second.
        assertSame(second, privacyDialog());
    }

    @Test
    public void shopShowsPricesHidesOwnedItemsAndUsesCacheWhileVersionHolds() throws Exception {
        // The seeded downloads and orders count as owned items; of the four shop items seen when
        // nothing is owned, two remain here.
        quietDay();
        addDownload(media(203), 0, 2);
        addDownload(media(301), 11, 2);
        addOrder(11);
        addOrder(12);
        final HomeActivity home = home();
        waitFor(() -> prices(home).equals(Arrays.asList("¥8.00", "免费")));
        List<SongEntity> cache = SongCacheDao.getInstance(app).queryByType(0);
        for (SongEntity song : cache) {
            // The cached entry for conid 202 is edited in place, with the goods id and price in
            // the first and third fields of pic_sh. If the shop then shows 99.00 after restore,
            // the shop was rebuilt from this cache, because the stored version still matches the
            // server.
            if (song.getConid() == 202) song.setPic_sh("12,英文儿歌合集,99");
        }
        SongCacheDao.getInstance(app).deleteByType(0);
        SongCacheDao.getInstance(app).insertAll(cache);
        home.findViewById(R.id.restore_shop_songs_btn).performClick();
        waitFor(() -> prices(home).equals(Arrays.asList("¥99.00", "免费")));
    }

    @Test
    public void dailyFreeSongIsListedAndClaimDownloadsIt() throws Exception {
        final HomeActivity home = home();
        // The free-song dialog is looked up under the fragment tag df.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("df") instanceof FreeSongDialogFragment);
        final String hash = media(101);
        // Before anything is claimed, the offered song already has a download row, keyed by the
        // media URL of conid 101, and shows in my songs.
        assertEquals(1, count(home, R.id.my_recycler));
        assertEquals(hash, DownloadDbHelper.getInstance(app).queryDownloads(1).get(0).getDHash());
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("df")).getDialog();
        dialog.findViewById(R.id.download_free).performClick();
        // 500 ms of virtual time lets the claim dismiss the dialog before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
        waitFor(() -> DownloadDbHelper.getInstance(app).isDownloaded(hash));
        final HomeActivity again = home();
        // On the next launch no free-song dialog is offered, and the free3day_KEY counter stands
        // at 1.
        waitFor(() -> again.findViewById(R.id.lin_my_songs).getVisibility() == View.GONE);
        assertNull(again.getSupportFragmentManager().findFragmentByTag("df"));
        assertEquals(1, prefs.getInt("free3day_KEY", 0));
        // On a new day the category holds no second song: nothing is offered and nothing is used up.
        prefs.putString("freeday_KEY", "");
        // Only the first song of category 2846 is kept, so the category has nothing beyond the
        // song already given.
        List<SongEntity> one = new ArrayList<>(MainDataDbHelper.getInstance(app).queryByTypeAndCategory(0, 2846).subList(0, 1));
        MainDataDbHelper.getInstance(app).deleteByTypeAndCategory(0, 2846);
        MainDataDbHelper.getInstance(app).insertAll(one);
        again.showSongsWithNote(one, null);
        assertEquals(1, prefs.getInt("free3day_KEY", 0));
        // The day flag stays 0, which shows that showing this list did not mark today's free song
        // as given.
        assertEquals(0, StringUtils.getDayFlag("freeday_KEY"));
    }

    @Test
    public void noticeType1GoesToShopAndType2OpensTheBundle() throws Exception {
        // With the free song marked as given, the first alert to appear is the notice.
        StringUtils.setDayFlag("freeday_KEY");
        final HomeActivity home = home();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "新儿歌".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        confirmLatest();
        assertEquals(View.GONE, home.findViewById(R.id.layout_my_songs).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_shop_songs).getVisibility());
        // The third element names the target: here a category string that must open
        // SongInfoActivity for conid 202 with if_buy "0".
        home.showNoticeDialog(2, new String[]{"英文儿歌", "快来听", "3002"});
        confirmLatest();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SongInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(202, ((SongEntity) intent.getSerializableExtra("song")).getConid());
        assertEquals("0", intent.getStringExtra("if_buy"));
        // A media URL as the third element resolves to its song, conid 203.
        home.showNoticeDialog(2, new String[]{"免费儿歌", "快来听", media(203)});
        confirmLatest();
        assertEquals(203, ((SongEntity) shadowOf(home).getNextStartedActivity().getSerializableExtra("song")).getConid());
        // The shop button first switches to my songs. Once goods 12 is ordered, the same notice
        // starts no activity, and the final checks show that it switched the view back to the shop
        // itself.
        addOrder(12);
        home.findViewById(R.id.iv_shop_btn).performClick();
        home.showNoticeDialog(2, new String[]{"英文儿歌", "快来听", "3002"});
        confirmLatest();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_shop_songs).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_my_songs).getVisibility());
    }

    @Test
    public void switchingViewsAndRestoreReloadMySongs() throws Exception {
        quietDay();
        final HomeActivity home = home();
        waitFor(() -> home.findViewById(R.id.lin_my_songs).getVisibility() == View.GONE);
        assertEquals(0, count(home, R.id.my_recycler));
        // A download added after the first load stays hidden until the restore button reloads my
        // songs.
        addDownload(media(102), 0, 0);
        home.findViewById(R.id.restore_my_songs_btn).performClick();
        waitFor(() -> count(home, R.id.my_recycler) == 1);
        // iv_my_btn shows the shop layout and iv_shop_btn shows my songs, as the visibility checks
        // confirm.
        home.findViewById(R.id.iv_my_btn).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.layout_my_songs).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_shop_songs).getVisibility());
        // This download is added while the shop is showing and must appear on switching back,
        // bringing the count to 2.
        addDownload(media(103), 0, 0);
        home.findViewById(R.id.iv_shop_btn).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_my_songs).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.layout_shop_songs).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        waitFor(() -> count(home, R.id.my_recycler) == 2);
    }

    @Test
    public void settingsDialogStoresSleepTime() throws Exception {
        quietDay();
        HomeActivity home = home();
        home.findViewById(R.id.setting_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("df")).getDialog();
        dialog.findViewById(R.id.ib_setting_check2).performClick();
        // Each getInt default differs from the value expected, 0 here and 1 below, so a missing
        // write would fail the check.
        assertEquals(1, prefs.getInt("sleepTime_KEY", 0));
        dialog.findViewById(R.id.ib_setting_check1).performClick();
        assertEquals(0, prefs.getInt("sleepTime_KEY", 1));
        dialog.findViewById(R.id.iv_btn_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void freeShopItemDownloadsAfterConfirm() throws Exception {
        quietDay();
        final HomeActivity home = home();
        // With quietDay and nothing owned, the shop holds four items.
        waitFor(() -> count(home, R.id.shop_recycler) == 4);
        for (View item : shopItems(home)) {
            // Items are matched through the SongEntity stored as each child view's tag.
            if (((SongEntity) item.getTag()).getConid() == 203) item.performClick();
        }
        final String hash = media(203);
        // The click alone records no download; the confirm dialog must be accepted first.
        assertFalse(DownloadDbHelper.getInstance(app).containsHash(hash));
        confirmLatest();
        // Once confirmed, the item leaves the shop at once, before its download finishes.
        assertEquals(3, count(home, R.id.shop_recycler));
        waitFor(() -> DownloadDbHelper.getInstance(app).isDownloaded(hash));
    }

    @Test
    public void backTwiceExits() throws Exception {
        final HomeActivity home = home();
        final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press requests no exit, shows the press-again toast and leaves the activity
        // running.
        assertNull(exitStatus(() -> home.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        assertEquals(Integer.valueOf(0), exitStatus(() -> home.onKeyDown(KeyEvent.KEYCODE_BACK, back)));
        assertTrue(home.isFinishing());
    }

    @Test
    public void presenterRefetchesOnNewerVersionBothZeroEmptyCacheOrUnmarkedCategory() throws Exception {
        // The server's list_ver: 2847 (shop) 2, 2846 (home) 3 with a note.
        assertTrue(refetched(true, 0, false));
        // A refetch stores the server's shop version, 2.
        assertEquals(2, prefs.getInt("shop_list_data_ver", 0));
        // A stored version equal to or newer than the server's, with a cache present, is served
        // from the cache.
        assertFalse(refetched(true, 2, true));
        assertFalse(refetched(true, 3, true));
        assertTrue(refetched(true, 1, true));
        // An empty cache forces a refetch even when the versions match.
        assertTrue(refetched(true, 2, false));
        // With the server's version set to 0 as well as the stored one, the load refetches.
        assertTrue(withServerVersion(2847, "0", () -> refetched(true, 0, true)));
        // The first home load refetches even at a matching 3, because the day's category is not
        // yet marked; the identical call after it is served from the cache.
        assertTrue(refetched(false, 3, true));
        assertEquals(3, prefs.getInt("show_app_home_data_ver", 0));
        assertFalse(refetched(false, 3, true));
        // The note reaches the view as title and body joined by a vertical bar.
        assertEquals("新儿歌|商城上新了两个儿歌合集，快去看看吧", lastNote);
        assertTrue(refetched(false, 2, true));
        assertTrue(refetched(false, 3, false));
    }

    private String lastNote;

    /** Loads through SongPresenter into a bare view; true when the server's list came back, not the cached marker. */
    private boolean refetched(boolean shop, int storedVer, boolean cached) throws Exception {
        // Seeds the version this load compares against the server's list_ver.
        prefs.putInt(shop ? "shop_list_data_ver" : "show_app_home_data_ver", storedVer);
        // Both stores are cleared: the shop cache of type 0 and home category 2846.
        SongCacheDao.getInstance(app).deleteByType(0);
        MainDataDbHelper.getInstance(app).deleteByTypeAndCategory(0, 2846);
        if (cached) {
            // The marker goes into both stores, so whichever one the presenter reads returns it
            // first.
            SongEntity marker = new SongEntity();
            marker.setTitle("cached");
            marker.setCatid(2846);
            SongCacheDao.getInstance(app).insert(marker);
            MainDataDbHelper.getInstance(app).insert(marker);
        }
        final List<List<SongEntity>> shown = new ArrayList<>();
        SongPresenter presenter = new SongPresenter();
        // A minimal view that records every list delivered to it and keeps the latest note.
        presenter.attachView(new SongListView() {
            public void showSongs(List<SongEntity> data) { shown.add(data); }
            public void showSongsWithNote(List<SongEntity> data, String note) { shown.add(data); lastNote = note; }
            public void showLoading() { }
            public void hideLoading() { }
            public void showToast(String message) { }
            public void showLoadError() { }
            public Context getContext() { return app; }
        });
        if (shop) presenter.loadShopData(); else presenter.loadHomeData();
        waitFor(() -> !shown.isEmpty());
        // Only the first delivery counts; a cached list starts with the marker's title.
        return !"cached".equals(shown.get(0).get(0).getTitle());
    }

    @SuppressWarnings("unchecked")
    private static <T> T withServerVersion(int catid, String ver, Callable<T> body) throws Exception {
        // Reads the server's private versions map, keyed by category id, whose value holds the
        // version first.
        Field field = server.getClass().getDeclaredField("versions");
        field.setAccessible(true);
        Map<Integer, String[]> versions = (Map<Integer, String[]>) field.get(server);
        String[] old;
        // Locked on server around each change to the shared map.
        synchronized (server) {
            old = versions.put(catid, new String[]{ver, ""});
        }
        try {
            return body.call();
        } finally {
            synchronized (server) {
                versions.put(catid, old);
            }
        }
    }

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Today's free song and notice count as given, so neither dialog opens. */
    private static void quietDay() {
        StringUtils.setDayFlag("freeday_KEY");
        StringUtils.setDayCatid(2846);
    }

    /**
     * A download's hash is the server URL of its media file, so it depends on the port.
     */
    private static String media(int conid) {
        return "http://127.0.0.1:" + server.port() + "/media/" + conid + ".mp4";
    }

    private void addDownload(String hash, int goodId, int status) {
        AudioInfo info = new AudioInfo();
        info.setHash(hash);
        info.setGood_id(goodId);
        info.setType(1);
        info.setStatus(status);
        DownloadDbHelper.getInstance(app).insert(info);
    }

    private void addOrder(int goodsId) {
        OrderEntity order = new OrderEntity();
        order.setGoods_id(goodsId);
        OrderDataDbHelper.getInstance(app).insert(order);
    }

    private static int count(HomeActivity home, int id) {
        return ((RecyclerView) home.findViewById(id)).getAdapter().getItemCount();
    }

    private static List<View> shopItems(HomeActivity home) {
        RecyclerView grid = home.findViewById(R.id.shop_recycler);
        // RecyclerView attaches children only after layout, so the grid is measured and laid out
        // at exactly 1920 by 1080 before its children are read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1920, 1080);
        List<View> items = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) items.add(grid.getChildAt(i));
        return items;
    }

    private static List<String> prices(HomeActivity home) {
        List<String> prices = new ArrayList<>();
        for (View item : shopItems(home)) prices.add(((TextView) item.findViewById(R.id.tv_price)).getText().toString());
        return prices;
    }

    private static void confirmLatest() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last privacy dialog shown, or null. */
    private static Dialog privacyDialog() {
        Dialog found = null;
        // Dialogs are scanned in the order they were shown, and the last one holding btn_ty wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.btn_ty) != null) found = dialog;
        }
        return found;
    }

    /** Runs the action with System.exit trapped; the status it asked for, or null. */
    private static Integer exitStatus(Runnable action) {
        // A one-element array lets the anonymous manager record the status.
        final Integer[] status = {null};
        SecurityManager old = System.getSecurityManager();
        // An empty checkPermission lets every other check pass, including restoring the old
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing here stops System.exit from ending the JVM; the exception is swallowed
                // below.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException trapped) {
            // the exit the app asked for
        } finally {
            System.setSecurityManager(old);
        }
        return status[0];
    }
}
