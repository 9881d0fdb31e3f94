/*
 * Tests the bundle detail screen SongInfoActivity against the test server. setUp picks the first
 * shop item whose pic_sh has at least three comma-separated fields, reads its category id from
 * playurl_h and fetches that category's songs through HappySongsApi. Tests open the screen with
 * the bundle in the intent and wait for its list to match those songs. They then check preview
 * caching, list caching, the empty-category error, the login requirement and the paid paths
 * through Alipay and WeChat. The paid paths end with every song recorded in the download database
 * and result code 7. api turns the callback API into a blocking call, and login registers a fresh
 * mobile number and saves the session.
 */
package com.mirira.happysongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.guiying.module.common.utils.PreferenceHelper;
import com.mirira.happysongs.api.HappySongsApi;
import com.mirira.happysongs.database.DownloadDbHelper;
import com.mirira.happysongs.database.MainDataDbHelper;
import com.mirira.happysongs.database.OrderDataDbHelper;
import com.mirira.happysongs.huawei.wxapi.WXPayEntryActivity;
import com.mirira.happysongs.model.OrderEntity;
import com.mirira.happysongs.model.SongEntity;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.ui.base.ResultCallback;
import com.mirira.happysongs.ui.songinfo.SongInfoActivity;
import com.mirira.happysongs.ui.userCenter.LoginActivity;
import com.mirira.happysongs.util.UserSession;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

public class SongInfoTest extends AppHost {
    /**
     * The first shop entry whose pic_sh reads goods id, title, price; goodsId and the price check
     * read fields 0 and 2.
     */
    private SongEntity bundle;
    private List<SongEntity> songs;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceHelper.getInstance().putInt("exit_flag", 1);
        for (SongEntity s : api((ResultCallback<List<SongEntity>> cb) -> HappySongsApi.getSongList(2847, cb))) {
            if (bundle == null && s.getPic_sh().split(",").length >= 3) bundle = s;
        }
        // The bundle's playurl_h holds the id of the category that lists its songs.
        songs = api((ResultCallback<List<SongEntity>> cb) -> HappySongsApi.getSongList(Integer.parseInt(bundle.getPlayurl_h()), cb));
    }

    @Test
    public void listsBundleSongsAndPreviewsThroughCache() throws Exception {
        SongInfoActivity a = open(bundle);
        ShadowVideoView video = shadowOf((android.widget.VideoView) a.findViewById(R.id.video_view));
        String url = songs.get(0).getPlayurl_h();
        // The preview starts on the first song's remote URL.
        assertEquals(url, video.getVideoPath());
        // cachePercent is private, so it is read by reflection until the preview is fully cached.
        waitFor(() -> (Integer) field(a, "cachePercent") == 100);
        RecyclerView rv = a.findViewById(R.id.my_recycler);
        waitFor(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        // After a list click the player uses a local file instead of the URL, so the preview is
        // played from the cache.
        assertTrue(new File(video.getVideoPath()).isFile() && !video.getVideoPath().equals(url));
    }

    @Test
    public void songsComeFromCacheOnceLoadedAndFailureShowsReset() throws Exception {
        open(bundle).finish();
        MainDataDbHelper db = MainDataDbHelper.getInstance(RuntimeEnvironment.getApplication());
        // The first open stored the full list; trimming the stored copy to one song shows whether
        // the next open reads the cache.
        db.deleteByTypeAndCategory(0, Integer.parseInt(bundle.getPlayurl_h()));
        db.insertAll(songs.subList(0, 1));
        // start is used rather than open, because open waits for the full song count.
        RecyclerView rv = start(bundle).findViewById(R.id.my_recycler);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        SongEntity missing = new SongEntity();
        missing.setPlayurl_h("3999");
        missing.setPic_sh("99,x,1");
        // Category 3999 has no songs, so this start must end in the toast, an empty list and the
        // reset button.
        SongInfoActivity a = start(missing);
        View reset = a.findViewById(R.id.ib_reset);
        waitFor(() -> reset.getVisibility() == View.VISIBLE);
        assertEquals("该分类没有儿歌", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.my_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void payingWithoutLoginOpensLogin() throws Exception {
        SongInfoActivity a = open(bundle);
        a.findViewById(R.id.btn_pay).performClick();
        assertEquals("请您先登录...", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void boughtBundleDownloadsAll() throws Exception {
        UserEntity u = login();
        // With the bundle already bought on the server, the pay button finishes the screen without
        // any payment dialog.
        api((ResultCallback<UserEntity> cb) -> HappySongsApi.buyGoods(u.getUid(), u.getPassword(), goodsId(), "T1", "支付宝", cb));
        SongInfoActivity a = open(bundle);
        a.findViewById(R.id.btn_pay).performClick();
        waitFor(a::isFinishing);
        assertTrue(OrderDataDbHelper.getInstance(a).existsByGoodsId(goodsId()));
        assertDownloadedAll(a);
    }

    @Test
    public void alipayUnpaidFailsThenPaidSubmitsOrderAndDownloads() throws Exception {
        UserEntity u = login();
        SongInfoActivity a = open(bundle);
        DialogFragment pay = openPayDialog(a);
        // The second check box selects Alipay, as the 支付宝 payment on the resulting order confirms.
        pay.getDialog().findViewById(R.id.ib_setting_check2).performClick();
        pay.getDialog().findViewById(R.id.tv_pay_btn).performClick();
        confirmAlipay();
        // The first attempt is reported unpaid, so a failure toast appears and the server has no
        // order.
        waitFor(() -> "请求失败：请稍候再试...".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(orders(u).isEmpty());
        PayTask.setPaidForTest(true);
        try {
            pay.getDialog().findViewById(R.id.tv_pay_btn).performClick();
            confirmAlipay();
            waitFor(a::isFinishing);
        } finally {
            PayTask.setPaidForTest(false);
        }
        assertEquals(goodsId(), orders(u).get(0).getGoods_id());
        assertEquals("支付宝", orders(u).get(0).getPayment());
        assertDownloadedAll(a);
    }

    @Test
    public void weChatSubmitsOrderSendsPayReqAndDownloadsOnPayResp() throws Exception {
        // A WeChat app naming its pay entry, so the real SDK's sendReq starts it with the PayReq.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = wx.packageName;
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
        UserEntity u = login();
        SongInfoActivity a = open(bundle);
        // No payment check box is clicked here, and the WeChat request is what gets sent.
        openPayDialog(a).getDialog().findViewById(R.id.tv_pay_btn).performClick();
        Intent[] req = {null};
        // Assigning inside the lambda needs the one-element array.
        waitFor(() -> (req[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals("com.tencent.mm", req[0].getComponent().getPackageName());
        assertTrue(orders(u).isEmpty()); // the submitted WeChat order stays unpaid on the server
        // The request carries a prepay id beginning with wx.
        assertTrue(req[0].getStringExtra("_wxapi_payreq_prepayid").startsWith("wx"));
        assertFalse(a.isFinishing());
        // errCode -2 is WeChat's user cancel: the entry activity finishes while the detail screen
        // stays open; only errCode 0 leads to downloads.
        assertTrue(payResp(a, -2).isFinishing());
        assertFalse(a.isFinishing());
        payResp(a, 0);
        waitFor(a::isFinishing);
        assertDownloadedAll(a);
    }

    private void assertDownloadedAll(SongInfoActivity a) {
        // Songs are keyed by playurl, not the playurl_h used for the preview.
        for (SongEntity s : songs) assertTrue(DownloadDbHelper.getInstance(a).containsHash(s.getPlayurl()));
        assertEquals(7, shadowOf(a).getResultCode());
    }

    /** WeChat's answer as the SDK hands it to WXPayEntryActivity. */
    private static WXPayEntryActivity payResp(SongInfoActivity a, int errCode) throws Exception {
        // MMessageActV2.send builds the intent WeChat would deliver; it is captured from the
        // started activities and given the token extra before WXPayEntryActivity is created with
        // it.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = a.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        MMessageActV2.send(a, args);
        Intent answer = shadowOf(a).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // Only create runs, so the response is handled there, and the idle after it runs what it
        // posts.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).create().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return entry;
    }

    @Test
    public void orderForOtherGoodsStillAsksToPay() throws Exception {
        UserEntity u = login();
        api((ResultCallback<UserEntity> cb) -> HappySongsApi.buyGoods(u.getUid(), u.getPassword(), goodsId() + 1, "T2", "x", cb));
        SongInfoActivity a = open(bundle);
        // The third pic_sh field is formatted to two decimals, e.g. "8" becomes "8.00", for both
        // the button and the dialog text.
        String price = String.format("%.2f", Double.parseDouble(bundle.getPic_sh().split(",")[2]));
        assertEquals("¥" + price, ((TextView) a.findViewById(R.id.btn_pay)).getText().toString());
        DialogFragment pay = openPayDialog(a);
        assertEquals("支付 " + price + " 元", ((TextView) pay.getDialog().findViewById(R.id.tv_pay_btn)).getText().toString());
        // An order for the neighbouring goods id does not count as buying this bundle, so the
        // screen stays open and still asks to pay.
        assertTrue(OrderDataDbHelper.getInstance(a).existsByGoodsId(goodsId() + 1));
        assertFalse(OrderDataDbHelper.getInstance(a).existsByGoodsId(goodsId()) || a.isFinishing());
    }

    private DialogFragment openPayDialog(SongInfoActivity a) throws Exception {
        a.findViewById(R.id.btn_pay).performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("df") != null);
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("df");
        assertTrue(f.getDialog().isShowing());
        return f;
    }

    private static void confirmAlipay() throws Exception {
        // Waits until an alert is showing, since the Alipay confirmation appears asynchronously.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private int goodsId() {
        return Integer.parseInt(bundle.getPic_sh().split(",")[0]);
    }

    private static SongInfoActivity start(SongEntity song) {
        return Robolectric.buildActivity(SongInfoActivity.class, new Intent().putExtra("song", song)).setup().get();
    }

    private SongInfoActivity open(SongEntity song) throws Exception {
        SongInfoActivity a = start(song);
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.my_recycler)).getAdapter().getItemCount() == songs.size());
        return a;
    }

    private static UserEntity login() throws Exception {
        // "139" plus eight digits from nanoTime, e.g. a remainder of 12345 gives 13900012345, so
        // each run registers a new number.
        String mobile = String.format("139%08d", System.nanoTime() % 100000000);
        api((ResultCallback<String> cb) -> HappySongsApi.checkMobileRegistered(0, mobile, cb));
        // The server supplies the verification code for the number directly.
        UserEntity u = api((ResultCallback<UserEntity> cb) -> HappySongsApi.register(mobile, "pw1234", server.codeFor(mobile), cb));
        UserSession.saveUser(u);
        return u;
    }

    private static List<OrderEntity> orders(UserEntity u) throws Exception {
        return api((ResultCallback<List<OrderEntity>> cb) -> HappySongsApi.getOrderList(u.getUid(), u.getPassword(), cb));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the exact runtime class, not its superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @SuppressWarnings("unchecked")
    private static <T> T api(Consumer<ResultCallback<T>> call) throws Exception {
        // out holds the result and a completed flag.
        Object[] out = {null, false};
        call.accept(new ResultCallback<T>() {
            public void onSuccess(T data) { out[0] = data; }
            public void onFailure(String message) { }
            public void onLoadError() { }
            public void onComplete() { out[1] = true; }
        });
        // Waiting on onComplete rather than onSuccess lets failures return too, with a null
        // result.
        waitFor(() -> (Boolean) out[1]);
        return (T) out[0];
    }
}
