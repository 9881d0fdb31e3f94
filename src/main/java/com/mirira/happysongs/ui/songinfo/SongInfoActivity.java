/*
 * Shows one song's detail screen. It plays a horizontal list of related songs through a caching
 * proxy and checks whether the logged-in user already owns the goods; if not, it takes payment
 * through a dialog that reports the user's choice back via messageHandler. The goods id, subject
 * and price are parsed once from the song's pic_sh text in initView, and they feed the payment
 * dialog, the order submission and the downloads. SongInfoPresenter is attached in onCreate, and
 * its results arrive through the SongInfoView methods, where pendingAction decides what showUser
 * does next. Owned or paid content ends in checkNetworkAndDownload, which queues every song in
 * songList for download and closes the screen.
 */
package com.mirira.happysongs.ui.songinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baby.tt.videocache.CacheListener;
import com.baby.tt.videocache.VideoCacheServer;
import com.guiying.module.common.utils.DeviceUtil;
import com.guiying.module.common.utils.NetworkUtils;
import com.guiying.module.common.utils.PreferenceHelper;
import com.guiying.module.common.utils.StringUtils;
import com.guiying.module.common.utils.ToastUtils;
import com.mirira.happysongs.MyApplication;
import com.mirira.happysongs.R;
import com.mirira.happysongs.adapter.SongInfoAdapter;
import com.mirira.happysongs.manager.DownloadStatusManager;
import com.mirira.happysongs.dialog.PaymentDialogFragment;
import com.mirira.happysongs.util.SoundManager;
import com.mirira.happysongs.util.UserSession;
import com.mirira.happysongs.model.AudioInfo;
import com.mirira.happysongs.model.OrderEntity;
import com.mirira.happysongs.model.SongEntity;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.model.WeChatPayEntity;
import com.mirira.happysongs.ui.base.BaseActivity;
import com.mirira.happysongs.ui.userCenter.LoginActivity;
import com.mirira.happysongs.widget.VideoView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the presenter's view and as the cache proxy's listener for playback caching progress.
 */
public class SongInfoActivity extends BaseActivity implements CacheListener, SongInfoView {
    /**
     * 请求码
     */
    private static final int DEFAULT_PERMISSION_REQUEST_CODE = 100;
    /**
     * Request code for the system settings dialog opened from onFailed when storage permission is
     * permanently denied.
     */
    private static final int PERMISSION_SETTING_REQUEST_CODE = 300;
    String shopLogTag = "====shop===";
    private VideoView videoView;
    private ImageButton closeButton;
    private LinearLayout playErrorLayout, progressLayout, playEndLayout;
    private IntentFilter payResultFilter;
    private Button playErrorButton, payButton;
    private TextView titleText, introText;
    private RecyclerView recyclerView;
    private SongInfoAdapter songAdapter;
    private SongInfoPresenter payPresenter;
    private IWXAPI wxApi;
    private ImageButton resetButton;
    /**
     * 0 means pic_sh held no goods id, and showOrders then never finds a matching order.
     */
    private int goodsId = 0;
    private String subject = "";
    /**
     * Kept at 0.01 when pic_sh has fewer than three comma fields.
     */
    private double price = 0.01;
    /**
     * Kept between startWeChatPay and showUser so that the WeChat payment request uses the same
     * number as the submitted order.
     */
    private String orderNo = "";
    private List<SongEntity> songList = new ArrayList<>();
    SongEntity song;
    /**
     * Stays -1 until the payment dialog sends a message; after that 0 means WeChat was chosen and
     * 1 means Alipay.
     */
    private int pendingAction = -1;

    private final static int PERMISSION_REQUEST_CODE = 100;

    /**
     * Receives the payment dialog's choice through setResultHandler. The choice is saved in
     * pendingAction before branching so that showUser can act on it later; 1 opens the Alipay
     * confirmation and 0 submits a WeChat order.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            pendingAction = msg.what;
            if (pendingAction == 1) {
                showRedirectDialog();
            } else if (pendingAction == 0) {
                startWeChatPay();
            }
            return false;
        }
    });

    /**
     * Runs for the action registered in onCreate. It reads no data from the intent and goes
     * straight to the network check and download.
     */
    private BroadcastReceiver wxPaySuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkAndDownload();
        }
    };

    /**
     * Index into songList of the song to play; list taps set it and playCurrentSong reads it,
     * starting with the first song.
     */
    int currentIndex = 0;
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            // Only request code 100 starts playback, and that is the code requestStoragePermission
            // uses.
            if (requestCode == PERMISSION_REQUEST_CODE) {
                playCurrentSong();
            }
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            if (requestCode == PERMISSION_REQUEST_CODE) {
                ToastUtils.showShort("你拒绝了我们的权限申请，真是不能愉快的玩耍了！");
            }
            // After a "never ask again" denial no request can show the prompt again, so the user
            // is sent to the settings dialog instead.
            if (AndPermission.hasAlwaysDeniedPermission(SongInfoActivity.this, deniedPermissions)) {
                AndPermission.defaultSettingDialog(SongInfoActivity.this, PERMISSION_SETTING_REQUEST_CODE)
                        .show();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_song_info;
    }

    @Override
    public void initView() {
        // The activity needs a "song" extra; without it song is null and the next line throws.
        song = (SongEntity) getIntent().getSerializableExtra("song");
        String songInfo = song.getPic_sh();
        // pic_sh is read as "goodsId,subject,price". For example, "12,Lullaby,30" gives goodsId
        // 12, subject "Lullaby" and price 30.0. Fields after the third are ignored, and fewer than
        // three fields keep the defaults.
        if (StringUtils.isEmpty(songInfo) == false) {
            String[] temStrArray = songInfo.split(",");
            if (temStrArray.length >= 3) {
                goodsId = StringUtils.toInt(temStrArray[0]);
                subject = temStrArray[1];
                price = StringUtils.toInt(temStrArray[2]);
            }
        }
        closeButton = findViewById(R.id.ib_close);
        playErrorLayout = findViewById(R.id.lin_play_error);
        playErrorButton = findViewById(R.id.btn_play_error);
        playEndLayout = findViewById(R.id.lin_play_end);
        progressLayout = findViewById(R.id.lin_progress);
        videoView = findViewById(R.id.video_view);
        titleText = findViewById(R.id.tv_title);
        titleText.setText(song.getTitle());
        introText = findViewById(R.id.tv_intro);
        payButton = findViewById(R.id.btn_pay);
        resetButton = findViewById(R.id.ib_reset);

        recyclerView = findViewById(R.id.my_recycler);
        // The list scrolls horizontally and starts empty; showSongs fills songList and notifies
        // the adapter.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        songAdapter = new SongInfoAdapter(songList);
        recyclerView.setAdapter(songAdapter);
    }

    @Override
    public void initData() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Retry after a playback error goes back through the permission check, which on success
        // replays the song at currentIndex.
        playErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });

        // With a logged-in user, fetches that user's orders, and showOrders then chooses between
        // buying and downloading. Without one, it opens the login screen.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserEntity userEntity = UserSession.getCurrentUser();
                if (userEntity != null) {
                    payPresenter.loadOrders(userEntity.getUid(), userEntity.getPassword());
                } else {
                    ToastUtils.showShort("请您先登录...");
                    Intent intent = new Intent(SongInfoActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Marks the tapped item as selected, redraws the whole list, and plays that item through
        // the permission request.
        songAdapter.setOnItemClickListener(new SongInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, SongEntity songEntity) {
                Log.e("===songEntity==", "" + songEntity.getTitle());
                songAdapter.selectedPosition = position;
                songAdapter.notifyDataSetChanged();
                currentIndex = position;
                requestStoragePermission();
            }
        });

        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start pauses and shows the spinner only if playback is running.
                // Buffering end restarts playback and hides the spinner in every case.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START: {
                        if(videoView.isPlaying()){
                            videoView.pause();
                            progressLayout.setVisibility(View.VISIBLE);
                            playEndLayout.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END: {
                        videoView.start();
                        progressLayout.setVisibility(View.GONE);
                        break;
                    }
                }
                return true;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Reached once the path set in playCurrentSong is ready; playback starts at once
                // and the overlays are cleared.
                playEndLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                videoView.start();
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                progressLayout.setVisibility(View.GONE);
                playEndLayout.setVisibility(View.VISIBLE);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressLayout.setVisibility(View.GONE);
                playErrorLayout.setVisibility(View.VISIBLE);
                playEndLayout.setVisibility(View.GONE);
                return true;
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the list after an empty result, using the same type id as onCreate,
                // which is the song's playurl_h parsed as an integer.
                int typeId = StringUtils.toInt(song.getPlayurl_h());
                payPresenter.loadSongs(typeId);
            }
        });
    }


    /**
     * 获取渠道号
     *
     * @param context
     * @return 渠道号
     */
    public String getChannel(Activity context) {
        // Returns null for a null context, a missing package or missing meta-data; otherwise it
        // returns the string meta-data stored under the channel key.
        if (context == null) {
            return null;
        }
        String channel = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        channel = applicationInfo.metaData.getString("UMENG_CHANNEL");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channel;
    }

    private void startWeChatPay() {
        // The extra label looks like "微信支付-v1.2-store", and a null channel gives "-null" at the
        // end. A user must be logged in here, or getUid throws. Afterwards showUser, with
        // pendingAction 0, requests the WeChat payment for this orderNo.
        orderNo = generateOrderNo();
        String versionName = DeviceUtil.getVersionName(this);
        String channel = getChannel(this);
        String extra = "微信支付" + "-v" + versionName + "-" + channel;

        UserEntity userEntity = UserSession.getCurrentUser();
        payPresenter.submitOrder(userEntity.getUid(), userEntity.getPassword(), goodsId, orderNo, extra);
    }

    private String generateOrderNo() {
        // Produces a 14-digit timestamp followed by five random digits, 19 characters in all. Two
        // orders made in the same second differ only in that random tail.
        Date currentTime = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = formatter.format(currentTime);
        Random random = new Random();
        String orderNo = "";
        for (int i = 0; i < 5; i++) {
            orderNo += random.nextInt(10);
        }

        return dateString + orderNo;
    }

    void showPaymentDialog() {
        PaymentDialogFragment paymentDialog = new PaymentDialogFragment();
        paymentDialog.setResultHandler(messageHandler);
        Bundle bundle = new Bundle();
        // The price is sent twice, once as a double and once truncated to an int: 30.0 becomes 30,
        // and the default 0.01 becomes 0. The user's choice comes back through messageHandler.
        bundle.putDouble(PaymentDialogFragment.KEY_PRICE_DOUBLE, price);
        bundle.putCharSequence(PaymentDialogFragment.KEY_PRODUCT_NAME, "");
        bundle.putInt(PaymentDialogFragment.KEY_PRICE_INT, (int) price);
        bundle.putCharSequence(PaymentDialogFragment.KEY_TITLE, song.getTitle());
        paymentDialog.setArguments(bundle);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        paymentDialog.show(transaction, "df");
    }

    private void showRedirectDialog() {
        // Confirms the switch to Alipay. Cancel only closes the dialog and leaves pendingAction at
        // 1.
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle("跳转提示");
        builder.setMessage("即将前往支付宝支付，是否确定");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("去支付", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startPurchase();
            }
        });
        builder.create();
        builder.show();
    }

    /**
     * Checks the login again before passing subject and price to the Alipay call; showPayResult
     * then reads an Alipay app-pay response.
     */
    void startPurchase() {
        if (UserSession.getCurrentUser() != null) {
            payPresenter.payByAlipay(this, subject, price);
        } else {
            ToastUtils.showShort("请您先登录...");
            Intent intent = new Intent(this, LoginActivity.class);
            this.startActivity(intent);
        }
    }

    void requestStoragePermission() {
        // Asks for storage permission with code 100 and shows a rationale dialog when the system
        // requests one. A grant leads to playCurrentSong through permissionCallback.
        AndPermission.with(this)
                .requestCode(PERMISSION_REQUEST_CODE)
                .permission(Permission.STORAGE)
                .callback(permissionCallback)
                .rationale(new RationaleListener() {
                    @Override
                    public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                        AndPermission.rationaleDialog(SongInfoActivity.this, rationale).show();
                    }
                })
                .start();
    }

    void playCurrentSong() {
        // The previous player is released before a new path is set, so that only one stream plays.
        releaseVideoView();
        try {
            playErrorLayout.setVisibility(View.GONE);
            playEndLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            SongEntity songEntity = songList.get(currentIndex);
            // Preloads the play URL of the screen's own song, while the song that plays is the
            // list entry's playurl_h fetched through the proxy.
            cacheCurrentSong();

            String cacheHttpUrl = songEntity.getPlayurl_h();
            VideoCacheServer proxy = MyApplication.getProxy(this);
            // The listener is registered per URL so onCacheAvailable can log progress, and the
            // player gets the proxy's URL rather than the remote one.
            proxy.registerCacheListener(this, cacheHttpUrl);
            String localFullPath = proxy.getProxyUrl(cacheHttpUrl);
            videoView.setVideoPath(localFullPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Highest cache percent logged so far, shared across every song played on this screen.
     */
    int cachePercent = 0;

    @Override
    public void onCacheAvailable(File file, String url, int percent) {
        // Logs only rising values: reports of 10, 10 and 25 log 10 and 25.
        if (cachePercent < percent) {
            cachePercent = percent;
            Log.d("========cacheFile===", String.format("onCacheAvailable. percents: %d, file: %s, url: %s", percent, file, url));
        }
    }

    private void cacheCurrentSong() {
        String cacheHttpUrl = song.getPlayurl();
        VideoCacheServer proxy = MyApplication.getProxy(this);
        proxy.preload(cacheHttpUrl);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        payPresenter = new SongInfoPresenter();
        payPresenter.attachView(this);
        // Reads song, introText and payButton, so initView must have assigned them before this
        // line runs.
        int typeId = StringUtils.toInt(song.getPlayurl_h());
        payPresenter.loadSongs(typeId);

        introText.setText(song.getIntro());
        // Shows two decimals: 30.0 becomes "¥30.00" and the default becomes "¥0.01".
        payButton.setText("¥" + String.format("%.2f", price));

        // showWeChatPay sends its payment request through this API.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        payResultFilter = new IntentFilter();
        payResultFilter.addAction("com.wxpaysuccess.mymessage");
        // Unregistered in onDestroy; this registration and that call must stay paired, because
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(wxPaySuccessReceiver, payResultFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Background music is paused while the screen is shown and started again only in
        // onDestroy, not in onPause.
        SoundManager.pauseMusic();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        SoundManager.startMusic();
        // Detaches the presenter, stops playback, and drops the cache listener and the receiver
        // registered in onCreate.
        payPresenter.detachView();
        releaseVideoView();
        MyApplication.getProxy(this).unregisterCacheListener(this);
        unregisterReceiver(wxPaySuccessReceiver);
    }

    private void releaseVideoView() {
        try {
            // A failure to release is printed so that teardown and the next play can continue.
            videoView.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showToast(String message) {
        super.showToast(message);
        // When a load ends with a message while the list is still empty, the reset button appears
        // so the user can reload.
        if (songList != null) {
            if (songList.size() == 0) {
                resetButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void showSongs(List<SongEntity> songEntities) {
        // Null or empty results are ignored, so the old list and the reset button's state stay as
        // they were. Otherwise the list is replaced and the song at currentIndex plays through the
        // permission request.
        if (songEntities != null && songEntities.size() > 0) {
            resetButton.setVisibility(View.GONE);
            songList.clear();
            songList.addAll(songEntities);
            songAdapter.notifyDataSetChanged();
            requestStoragePermission();
        }
    }

    @Override
    public void showPayResult(String payData) {
        try {
            ToastUtils.showLong("showPayData");
            // Expects an alipay_trade_app_pay_response object holding out_trade_no, which is
            // submitted as the order number with the label "支付宝". Bad JSON or a missing key shows
            // the failure dialog and a toast. With no logged-in user nothing is submitted.
            JSONObject jsonObject = new JSONObject(payData);
            JSONObject responseObject = new JSONObject();
            JSONObject paySuccess = jsonObject.getJSONObject("alipay_trade_app_pay_response");
            String outTradeNo = paySuccess.get("out_trade_no").toString();
            UserEntity currentUser = UserSession.getCurrentUser();
            if (currentUser != null) {
                payPresenter.submitOrder(currentUser.getUid(), currentUser.getPassword(), goodsId, outTradeNo, "支付宝");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showPurchaseFailedDialog();
            ToastUtils.showShort("请求失败：请稍候再试...");
        }
    }

    private void showPurchaseFailedDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activityContext);
        builder.setMessage("购买失败请及时联系我们QQ群：123456789");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void downloadAllSongs() {
        // Each song becomes one AudioInfo with its play URL as the hash, type 1, extension mp4 and
        // the current goodsId.
        for (SongEntity songEntity : songList) {
            String playurl = songEntity.getPlayurl();
            String iconUrl = songEntity.getPic_s();
            AudioInfo audioInfo = new AudioInfo();
            audioInfo.setPic_s(iconUrl);
            audioInfo.setSong_type(1);
            audioInfo.setConid(songEntity.getConid());
            audioInfo.setGood_id(goodsId);
            audioInfo.setHash(playurl);
            audioInfo.setSongName(songEntity.getTitle());
            audioInfo.setFileExt("mp4");
            audioInfo.setType(1);
            DownloadStatusManager.getInstance().addTask(audioInfo);
        }
        ToastUtils.showShort("儿歌下载中...");
        // Result code 7 tells the caller that downloads were queued, and then the screen closes.
        setResult(7, new Intent());
        finish();
    }

    @Override
    public void showUser(UserEntity userEntity) {
        if (userEntity != null) {
            // Acts on the dialog's choice. 1 (Alipay) goes to the download check, and 0 (WeChat)
            // requests payment for orderNo at the current price. -1 or a null user does nothing.
            if (pendingAction == 1) {
                checkNetworkAndDownload();
            } else if (pendingAction == 0) {
                payPresenter.payByWeChat(price, orderNo, subject);
            }
        }
    }

    @Override
    public void showOrders(List<OrderEntity> orderEntities) {
        // A null list does nothing. With goodsId 12 and orders for goods 5 and 12, the toast says
        // it is owned and downloading starts; with orders for 5 and 7 the payment dialog opens.
        // goodsId 0 never matches, so the dialog opens.
        if (orderEntities != null) {
            boolean needBuy = true;
            for (OrderEntity orderEntity : orderEntities) {
                if (goodsId != 0) {
                    if (goodsId == orderEntity.getGoods_id()) {
                        needBuy = false;
                    }
                }
            }
            if (needBuy) {
                showPaymentDialog();
            } else {
                ToastUtils.showShort("本商品已购买,请在“我的儿歌”里查看！");
                checkNetworkAndDownload();
            }
        }
    }

    @Override
    public void showWeChatPay(WeChatPayEntity weChatPayEntity) {
        // Copies the server's fields into a PayReq with a fixed extData and sends it through
        // wxApi. A null entity does nothing.
        if (weChatPayEntity != null) {
            String appId = weChatPayEntity.getAppid();
            PayReq req = new PayReq();
            req.appId = appId;
            req.partnerId = weChatPayEntity.getPartnerid();
            req.prepayId = weChatPayEntity.getPrepayid();
            req.nonceStr = weChatPayEntity.getNoncestr();
            req.timeStamp = weChatPayEntity.getTimestamp();
            req.packageValue = weChatPayEntity.getPackageName();
            req.sign = weChatPayEntity.getSign();
            req.extData = "app data";
            wxApi.sendReq(req);
        }
    }

    protected void checkNetworkAndDownload() {
        // Offline shows only a toast, and Wi-Fi downloads at once. On mobile data, the first time
        // (exit_flag 0) sets the flag to 1 and shows a warning; later calls with flag 1 download
        // without asking.
        boolean network = NetworkUtils.isConnected();

        if (network) {
            boolean wifiNetwork = NetworkUtils.isWifiConnected();
            if (wifiNetwork) {
                downloadAllSongs();
            } else {
                int firstTime = PreferenceHelper.getInstance().getInt("exit_flag", 0);
                if (firstTime == 0) {
                    PreferenceHelper.getInstance().putInt("exit_flag", 1);
                    showMobileDataWarning();
                } else {
                    downloadAllSongs();
                }
            }
        } else {
            ToastUtils.showShort("请确保网络连接正常");
        }
    }

    void showMobileDataWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle("流量下载提醒");
        builder.setMessage("当前为2G/3G/4G网络，是否继续下载?");
        // Cancel resets exit_flag to 0 so the next mobile download asks again. Continue leaves it
        // at 1, so later mobile downloads start without this warning.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.getInstance().putInt("exit_flag", 0);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                downloadAllSongs();
            }
        });
        builder.create();
        builder.show();
    }
}
