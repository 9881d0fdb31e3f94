/*
 * Runs the home screen, which switches between two panels: a five-column grid of downloaded songs
 * read from the download database, and a two-column grid of shop songs loaded through
 * SongPresenter. onCreate starts a chain of calls: loadShopData leads to showSongs, which caches
 * and filters the shop list and then calls loadHomeData. That in turn leads to showSongsWithNote,
 * which reloads the downloads, may grant a daily free song and may show a notice parsed from a
 * note. Download broadcasts arrive through DownloadManager and update entries in the shared
 * downloads list that SongsAdapter draws. Each download or upgrade request goes first through
 * checkNetworkAndDownload and then through a storage-permission request in performAction, which
 * branches on an int type code: 0 for a home free song, 1 for a free shop item, 2 to toggle an
 * existing task and 3 for an app upgrade.
 */
package com.mirira.happysongs.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.guiying.module.common.upgradeApp.UpgradeHelper;
import com.guiying.module.common.upgradeApp.callback.UpgradeCallback;
import com.guiying.module.common.utils.ChannelHelper;
import com.guiying.module.common.utils.ContextUtils;
import com.guiying.module.common.utils.DateUtils;
import com.guiying.module.common.utils.DeviceUtil;
import com.guiying.module.common.utils.NetworkUtils;
import com.guiying.module.common.utils.PreferenceHelper;
import com.guiying.module.common.utils.StringUtils;
import com.guiying.module.common.utils.ToastUtils;
import com.mirira.happysongs.MyApplication;
import com.mirira.happysongs.R;
import com.mirira.happysongs.adapter.ShopSongsAdapter;
import com.mirira.happysongs.adapter.SongsAdapter;
import com.mirira.happysongs.database.DownloadDbHelper;
import com.mirira.happysongs.database.DownloadTaskDbHelper;
import com.mirira.happysongs.database.MainDataDbHelper;
import com.mirira.happysongs.database.OrderDataDbHelper;
import com.mirira.happysongs.database.SongCacheDao;
import com.mirira.happysongs.dialog.FreeSongDialogFragment;
import com.mirira.happysongs.dialog.MyDialogFragment;
import com.mirira.happysongs.libs.download.constant.DownloadTaskConstant;
import com.mirira.happysongs.manager.DownloadStatusManager;
import com.mirira.happysongs.model.AudioInfo;
import com.mirira.happysongs.model.DownloadInfo;
import com.mirira.happysongs.model.DownloadMessage;
import com.mirira.happysongs.model.OrderEntity;
import com.mirira.happysongs.model.SongEntity;
import com.mirira.happysongs.model.UserEntity;
import com.mirira.happysongs.receiver.DownloadManager;
import com.mirira.happysongs.ui.base.AppManager;
import com.mirira.happysongs.ui.base.BaseActivity;
import com.mirira.happysongs.ui.songinfo.SongInfoActivity;
import com.mirira.happysongs.ui.userCenter.LoginActivity;
import com.mirira.happysongs.ui.userCenter.UserCenterActivity;
import com.mirira.happysongs.ui.video.PlayVideoActivity;
import com.mirira.happysongs.util.DelayTask;
import com.mirira.happysongs.util.PlayCountUpdater;
import com.mirira.happysongs.util.SoundManager;
import com.mirira.happysongs.util.UserSession;
import com.mirira.happysongs.widget.WrapContentGridLayoutManager;
import com.umeng.commonsdk.UMConfigure;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the SongListView that SongPresenter calls back with shop and home data. It also
 * registers itself as PlayVideoActivity's static listener, so removed audio gets downloaded again.
 */
public class HomeActivity extends BaseActivity implements SongListView, PlayVideoActivity.OnAudioRemovedListener{
    /**
     * Both permission callbacks check this code, so they ignore results that belong to other
     * requests.
     */
    private static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Passed to AndPermission's settings dialog; onActivityResult reacts only to result code 7 and
     * never checks this request code.
     */
    private static final int SETTINGS_REQUEST_CODE = 300;
    /**
     * Set by the first back press and cleared by exitTask two seconds later; a second press while
     * it is still true exits the app.
     */
    private static Boolean backPressed = false;
    /**
     * What refreshHandler listens for; shopBtn posts it with REFRESH_DELAY (100 ms) so that the
     * my-songs list reloads just after the panel switch.
     */
    private static final int REFRESH_MESSAGE = 100;
    private static final int REFRESH_DELAY = 100;
    private static Boolean exitTimerExpired = false;

    ImageButton userCenterBtn;

    ImageButton settingBtn;

    View myLayout;

    LinearLayout myLinearLayout;

    ImageButton restoreMySongsBtn;

    ImageView myBtn;

    ImageView mySongsIcon;

    ImageView shopIcon;

    ImageView restoreIcon;

    RecyclerView mySongsRecycler;

    View shopLayout;

    LinearLayout shopLinearLayout;

    ImageButton restoreShopSongsBtn;

    ImageView shopBtn;

    RecyclerView shopRecycler;

    /**
     * The application object, passed to DownloadManager when the receiver is built.
     */
    private MyApplication app;
    /**
     * Created and attached in onCreate right after super.onCreate, and detached in onDestroy.
     */
    SongPresenter presenter;
    SongsAdapter mySongsAdapter;
    ShopSongsAdapter shopSongsAdapter;
    private DownloadManager downloadManager;
    Dialog dialog;
    /**
     * The note from the latest showSongsWithNote call. It is split on "|" into two parts (title,
     * message) or three parts (title, message, a shop song's playurl_h) for showNoticeDialog.
     */
    String notes = "";
    /**
     * Backing list of mySongsAdapter. The adapter holds this same object, so the code only clears
     * and refills it, never reassigns it, and publishes each change with notifyDataSetChanged or
     * updateItem.
     */
    List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
    /**
     * Replaced in showSongs by the filtered list; each replacement or edit is followed by building
     * a new ShopSongsAdapter around it.
     */
    List<SongEntity> shopSongs = new ArrayList<SongEntity>();
    /**
     * The unfiltered shop list as read back from SongCacheDao; showNoticeDialog searches it for
     * the song named by a three-part note.
     */
    List<SongEntity> allShopSongs = new ArrayList<SongEntity>();

    /**
     * Its only job is to turn REFRESH_MESSAGE into a loadMySongs call; any other message is
     * ignored.
     */
    private Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH_MESSAGE)
                loadMySongs();
        }
    };

    /**
     * Every broadcast carries a DownloadMessage, and the intent action selects the case. Each case
     * finishes by asking the adapter to redraw the one entry with that task hash.
     */
    private DownloadManager.ReceiverListener downloadReceiver = new DownloadManager.ReceiverListener() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleReceive(context, intent);
        }

        private void handleReceive(Context context, Intent intent) {
            DownloadMessage downloadMessage = (DownloadMessage) intent.getSerializableExtra("com.mirira.happysongs.dm.key");
            // A broadcast without the message extra is dropped before its action is read.
            if (downloadMessage == null) {
                return;
            }
            if (intent.getAction().equals("com.zlm.hp.download.music.wait")) {
                Log.e("======index===", "===等待下载===");
                if (mySongsAdapter != null) {
                    mySongsAdapter.updateItem(downloadMessage.getTaskHash());
                }
            } else if (intent.getAction().equals("com.zlm.hp.download.music.downloading")) {
                // Total file size and bytes received so far, both 0 when the extra is missing;
                // they are copied into each matching entry so its item can draw progress.
                long fileSize = intent.getLongExtra("com.mirira.happysongs.dm.key2", 0L);
                int downloadedSize = intent.getIntExtra("com.mirira.happysongs.dm.key3", 0);
                // Any exception in the loop, for example from an entry with a null hash or null
                // audio info, is swallowed so that the redraw below still runs.
                try {
                    for (DownloadInfo info : downloads) {
                        if (info.getDHash().equals(downloadMessage.getTaskHash())) {
                            info.setDownloadedSize(downloadedSize);
                            info.getAudioInfo().setFileSize(fileSize);
                        }
                    }
                } catch (Exception ex) {
                }
                if (mySongsAdapter != null) {
                    mySongsAdapter.updateItem(downloadMessage.getTaskHash());
                }
            } else if (intent.getAction().equals("com.zlm.hp.download.music.pause")) {
                Log.e("======index===", "===下载暂停===");
                if (mySongsAdapter != null) {
                    mySongsAdapter.updateItem(downloadMessage.getTaskHash());
                }
            } else if (intent.getAction().equals("com.zlm.hp.download.music.cancel")) {
                Log.e("======index===", "===取消下载===");
                try {
                    for (DownloadInfo info : downloads) {
                        if (info.getDHash().equals(downloadMessage.getTaskHash())) {
                            // Status 0 puts the entry back into the not-downloaded state; the item
                            // click then routes it to performAction type 2 rather than to
                            // playback.
                            info.getAudioInfo().setStatus(0);
                        }
                    }
                } catch (Exception ex) {
                }
                if (mySongsAdapter != null) {
                    mySongsAdapter.updateItem(downloadMessage.getTaskHash());
                }
            } else if (intent.getAction().equals("com.zlm.hp.download.music.add")) {
                Log.e("======index===", "===添加新任务===");
                if (mySongsAdapter != null) {
                    mySongsAdapter.updateItem(downloadMessage.getTaskHash());
                }
            } else if (intent.getAction().equals("com.zlm.hp.download.music.finish")) {
                Log.e("======index===", "===下载完成===");
                try {
                    for (DownloadInfo info : downloads) {
                        if (info.getDHash().equals(downloadMessage.getTaskHash())) {
                            // Status 2 is the value that the my-songs item click requires before
                            // it opens the player.
                            info.getAudioInfo().setStatus(2);
                        }
                    }
                } catch (Exception ex) {
                }
                if (mySongsAdapter != null) {
                    mySongsAdapter.updateItem(downloadMessage.getTaskHash());
                }
            } else if (intent.getAction().equals("com.zlm.hp.download.music.error")) {
                Log.e("======index===", "===下载错误===");
                try {
                    for (DownloadInfo info : downloads) {
                        info.getDHash().equals(downloadMessage.getTaskHash());
                    }
                } catch (Exception ex) {
                }
                if (mySongsAdapter != null) {
                    mySongsAdapter.updateItem(downloadMessage.getTaskHash());
                }
            }
        }
    };

    /**
     * The list is emptied at once and refilled inside the DelayTask's runDelay; the adapter is
     * only notified in notifyFinished, after the refill has run.
     */
    private void loadMySongs() {
        downloads.clear();
        new DelayTask(){
            @Override
            protected Void runDelay(String... params) {
                List<DownloadInfo> downList = DownloadDbHelper.getInstance(activityContext).queryDownloads(1);
                if (downList != null && downList.size() > 0) {
                    downloads.addAll(downList);
                }
                return super.runDelay(params);
            }

            @Override
            protected void notifyFinished(Void result) {
                super.notifyFinished(result);
                mySongsAdapter.notifyDataSetChanged();
            }
        }.execute("");
    }
    /**
     * The last type and parts handed to showNoticeDialog.
     */
    int pendingType;
    String[] pendingParams;
    @Override
    public void initView() {
        SoundManager.playBgMusic();
        app = (MyApplication) getApplication();
        userCenterBtn = this.findViewById(R.id.user_center_btn);
        settingBtn = this.findViewById(R.id.setting_btn);
        myLayout = this.findViewById(R.id.layout_my_songs);
        myLinearLayout = this.findViewById(R.id.lin_my_songs);
        restoreMySongsBtn = this.findViewById(R.id.restore_my_songs_btn);
        myBtn = this.findViewById(R.id.iv_my_btn);
        mySongsRecycler = this.findViewById(R.id.my_recycler);
        shopLayout = this.findViewById(R.id.layout_shop_songs);
        shopLinearLayout = this.findViewById(R.id.lin_shop_songs);
        restoreShopSongsBtn = this.findViewById(R.id.restore_shop_songs_btn);
        shopBtn = this.findViewById(R.id.iv_shop_btn);
        shopRecycler = this.findViewById(R.id.shop_recycler);
        WrapContentGridLayoutManager layoutManager =
                new WrapContentGridLayoutManager(this,5);
        // With a zero change duration, the frequent updateItem calls during download progress
        // redraw items without the default cross-fade.
        mySongsRecycler.getItemAnimator().setChangeDuration(0L);
        mySongsRecycler.setLayoutManager(layoutManager);
        mySongsRecycler.setHasFixedSize(true);
        mySongsRecycler.setNestedScrollingEnabled(false);
        WrapContentGridLayoutManager shopLayoutManager =
                new WrapContentGridLayoutManager(this,2);
        shopRecycler.setLayoutManager(shopLayoutManager);
        shopRecycler.setHasFixedSize(true);
        shopRecycler.setNestedScrollingEnabled(false);
        shopSongsAdapter = new ShopSongsAdapter(shopSongs);
        shopRecycler.setAdapter(shopSongsAdapter);
        mySongsAdapter = new SongsAdapter(downloads);
        mySongsRecycler.setAdapter(mySongsAdapter);
        // The receiver registered here is unregistered in onDestroy.
        downloadManager = new DownloadManager(activityContext, app);
        downloadManager.setReceiverListener(downloadReceiver);
        downloadManager.register(activityContext);
    }

    @Override
    public void initData() {
        // Installs this activity as the static listener, so onAudioRemoved runs when
        // PlayVideoActivity removes an audio entry.
        PlayVideoActivity.setOnAudioRemovedListener(this);
        userCenterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-in user opens the user center with the user passed as an extra;
                // otherwise the login screen opens.
                UserEntity entity = UserSession.getCurrentUser();
                if (entity != null) {
                    Intent intent = new Intent(activityContext, UserCenterActivity.class);
                    intent.putExtra("user", entity);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(activityContext, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        settingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsDialog();
            }
        });

        // This button sits on the my-songs panel and switches to the shop panel; it fetches shop
        // data only when the filtered shop list is still empty.
        myBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myLayout.setVisibility(View.GONE);
                shopLayout.setVisibility(View.VISIBLE);
                if (shopSongs.size() == 0) {
                    presenter.loadShopData();
                }
            }
        });

        // Returns to the my-songs panel. The shop reload also calls loadHomeData through
        // showSongs, and the delayed message reloads the downloads 100 ms later.
        shopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myLayout.setVisibility(View.VISIBLE);
                shopLayout.setVisibility(View.GONE);
                presenter.loadShopData();
                refreshHandler.sendEmptyMessageDelayed(REFRESH_MESSAGE, REFRESH_DELAY);
            }
        });

        restoreMySongsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.loadHomeData();
            }
        });

        restoreShopSongsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                presenter.loadShopData();
            }
        });

        mySongsAdapter.setOnItemClickListener(new SongsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, DownloadInfo downloadInfo) {
                // A finished entry plays together with every other finished download. For example,
                // with A(2), B(0) and C(2) in the list, clicking A starts the player with hash A
                // and the list [A, C].
                if (downloadInfo.getAudioInfo().getStatus() == 2) {
                    String hash = downloadInfo.getDHash();
                    List<DownloadInfo> playList = new ArrayList<DownloadInfo>();
                    // The list is copied only if the clicked hash is non-empty and present in
                    // downloads; otherwise playList stays empty and the toast below appears.
                    if (downloads.size() > 0) {
                        boolean isRepeat = false;
                        for (DownloadInfo info : downloads) {
                            if (!StringUtils.isEmpty(info.getDHash()) && !StringUtils.isEmpty(hash) && info.getDHash().equals(hash)) {
                                isRepeat = true;
                                break;
                            }
                        }
                        if (isRepeat)
                            playList.addAll(downloads);
                    }
                    for (Iterator<DownloadInfo> it = playList.iterator(); it.hasNext(); ) {
                        DownloadInfo info = it.next();
                        if (info.getAudioInfo().getStatus() != 2) {
                            it.remove();
                        }
                    }
                    if (playList.size() > 0) {
                        Intent intent = new Intent(activityContext, PlayVideoActivity.class);
                        intent.putExtra("hash", hash);
                        intent.putExtra("downList", (Serializable) playList);
                        startActivity(intent);
                    } else
                        ToastUtils.showShort("没有相关下载完整的儿歌...");
                } else {
                    // An entry that is not finished goes through the network check as type 2,
                    // which adds, cancels or pauses its task depending on its current state.
                    checkNetworkAndDownload(2, null, downloadInfo);
                }
            }
        });

        shopSongsAdapter.setOnItemClickListener(new ShopSongsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, SongEntity song) {
                // The play is reported first, whichever branch follows.
                PlayCountUpdater.reportPlay(song.getConid());
                // playurl is read as a number here; the value 2 marks a free item, which asks for
                // confirmation. Any other value opens the detail page with request code 9.
                int fType = StringUtils.toInt(song.getPlayurl());
                if (fType == 2) {
                    showFreeDownloadConfirm(song);
                } else {
                    Intent intent = new Intent(activityContext, SongInfoActivity.class);
                    intent.putExtra("song", song);
                    startActivityForResult(intent,9);
                }
            }
        });
    }

    /**
     * 网络判断
     * @param type 1标示点击下载免费歌曲
     */
    protected void checkNetworkAndDownload(int type, SongEntity song, DownloadInfo downloadInfo) {
        // With no connection only a toast appears. On Wi-Fi the action runs directly. On mobile
        // data the warning shows only while the stored exit_flag is 0.
        if (NetworkUtils.isConnected()) {//网络连接正常时
            if (!NetworkUtils.isWifiConnected()) {//当前网络不是wifi的时候
                int warnFlag = PreferenceHelper.getInstance().getInt("exit_flag", 0);
                if (warnFlag == 0) {
                    // The flag is set before the dialog opens, so later requests skip the warning.
                    // It returns to 0 when the user cancels, in onDestroy and on exit by double
                    // back.
                    PreferenceHelper.getInstance().putInt("exit_flag", 1);
                    showDataWarning(type, song, downloadInfo);
                } else {
                    performAction(type, song, downloadInfo);
                }
            } else {
                performAction(type, song, downloadInfo);
            }
        } else {
            ToastUtils.showShort("请确保网络连接正常");
        }
    }

    /**
     * 移动网络下的流量下载提醒
     */
    void showDataWarning(final int type, final SongEntity song, final DownloadInfo downloadInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle("流量下载提醒");
        builder.setMessage("当前为2G/3G/4G网络，是否继续下载?");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int button) {
                // Cancelling clears the flag, so the next mobile-data request shows this warning
                // again.
                PreferenceHelper.getInstance().putInt("exit_flag", 0);
                di.dismiss();
            }
        });
        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int button) {
                di.dismiss();
                // Continuing calls performAction with the same arguments that were held back.
                performAction(type, song, downloadInfo);
            }
        });
        builder.create();
        builder.show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SongPresenter();
        presenter.attachView(this);
        // Starts the shop-then-home loading chain; the update check and privacy dialog then open
        // on top of the screen.
        presenter.loadShopData();
        checkAppUpdate();
        showPrivacyDialog();
    }

    /**
     * 隐私协议弹窗，同意后初始化统计
     */
    private void showPrivacyDialog()
    {
        // The stored value 1 marks consent already given, and the method returns without showing
        // anything.
        int privacyVer = PreferenceHelper.getInstance().getInt("yszc_ver", 0);
        if (privacyVer==1)return;//已经同意了就不要显示了
        final AlertDialog dialog = new AlertDialog.Builder(this,R.style.dialogTheme).create();
        dialog.show();
        // With cancel and outside touch turned off, the dialog closes only through one of its two
        // buttons.
        dialog.setCancelable(false);//防止不点人家的按钮
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // The layout is set after show(), because AlertDialog builds its own content when first
        // shown and would replace a layout set earlier.
        window.setContentView(R.layout.dialog_yszc_view);
        WebView webView = window.findViewById(R.id.webView);
	//文件放到assets目录下
        webView.loadUrl("file:///android_asset/www/privacy.html");
        Button agreeBtn = window.findViewById(R.id.btn_ty);
        Button disagreeBtn = window.findViewById(R.id.btn_bty);
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Records consent so the dialog is not shown again, then initializes UMConfigure
                // with this install's channel.
                PreferenceHelper.getInstance().putInt("yszc_ver", 1);
                PreferenceHelper.getInstance().putInt("is_first_um_init", 100);
                String channel = ChannelHelper.getChannel(activityContext);
                UMConfigure.init(activityContext,  "YOUR_UMENG_APP_KEY", channel, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET");
            }
        });
        disagreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Refusing ends the whole process rather than only closing the screen.
                System.exit(0);
            }
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the flag makes the next session warn again before downloading on mobile data.
        PreferenceHelper.getInstance().putInt("exit_flag", 0);
        downloadManager.unregister(this);
        presenter.detachView();
    }

    @Override
    public void showSongsWithNote(List<SongEntity> songs, String note) {
        notes = note;
        boolean freeFlag = false;
        if (songs != null && songs.size() > 0) {
            myLinearLayout.setVisibility(View.GONE);
            mySongsRecycler.setVisibility(View.VISIBLE);
            downloads.clear();
            List<DownloadInfo> downList = DownloadDbHelper.getInstance(activityContext).queryDownloads(1);
            if (downList != null && downList.size() > 0) {
                downloads.addAll(downList);
            }
            mySongsAdapter.notifyDataSetChanged();
            //每天下载免费的视频
            List<SongEntity> entities = MainDataDbHelper.getInstance(ContextUtils.getContext()).queryByTypeAndCategory(0, 2846);
            Log.e("===", entities.size() + "");
            // free_count is both how many free songs have been granted and the index of the next
            // one in entities.
            int free_count = PreferenceHelper.getInstance().getInt("free3day_KEY" , 0);
            // A value of 0 from getDayFlag is what allows a grant; setDayFlag below marks the day
            // once a grant is made.
            int freeDay = StringUtils.getDayFlag("freeday_KEY");
            // One free song per day, three at most. On the first day free_count is 0, entry 0 is
            // offered and the stored count becomes 1. Once the count reaches 3, no more are
            // offered, nor while the category holds no entry at free_count.
            if (freeDay == 0 && free_count < 3 && free_count < entities.size()) {
                // The count and day flag are saved before the song is built, so leaving the dialog
                // without claiming still uses up that day's grant.
                PreferenceHelper.getInstance().putInt("free3day_KEY", free_count + 1);
                StringUtils.setDayFlag("freeday_KEY");
                SongEntity song = entities.get(free_count);
                String playUrl = song.getPlayurl();
                String picUrl = song.getPic_s();
                AudioInfo playInfo = new AudioInfo();
                playInfo.setConid(song.getConid());
                playInfo.setPic_s(picUrl);
                playInfo.setSong_type(1);
                // The song's playurl becomes both the audio hash and the DownloadInfo hash, which
                // is what broadcasts and the duplicate checks match on.
                playInfo.setHash(playUrl);
                playInfo.setStatus(0);
                playInfo.setSongName(song.getTitle());
                playInfo.setFileExt("mp4");
                playInfo.setType(1);
                // Removes any list entry already carrying this hash before the list is rebuilt
                // from the database.
                for (Iterator<DownloadInfo> it = downloads.iterator(); it.hasNext(); ) {
                    DownloadInfo info = it.next();
                    if (song.getPlayurl().equals(info.getDHash())) {
                        it.remove();
                    }
                }
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.setDHash(playInfo.getHash());
                downloadInfo.setAudioInfo(playInfo);
                downloadInfo.setDownloadedSize(0);
                playInfo.setCreateTime(DateUtils.format(new Date()));
                downloadInfo.setAudioInfo(playInfo);
                // The row is inserted only if neither the download table nor the task table
                // already holds the hash, so a repeated grant adds no duplicate.
                if (playInfo.getType() != 0
                        && !DownloadDbHelper.getInstance(activityContext).containsHash(playInfo.getHash())
                        && !DownloadTaskDbHelper.getInstance(activityContext).containsTask(playInfo.getHash())) {
                    DownloadDbHelper.getInstance(activityContext).insert(playInfo);
                }
                List<DownloadInfo> reloadedDownloads = DownloadDbHelper.getInstance(activityContext).queryDownloads(1);
                // A reload that returns nothing leaves the in-memory list as it was after the
                // removal above.
                if (reloadedDownloads != null && reloadedDownloads.size() > 0) {
                    downloads.clear();
                    downloads.addAll(reloadedDownloads);
                }
                mySongsAdapter.notifyDataSetChanged();
                // The dialog gets the zero-based grant index; claiming it downloads the song as
                // type 0.
                showFreeSongDialog(song, free_count);
                freeFlag = true;
            }
        }
        Log.e("freeFlag", "----------" + (freeFlag ? 1 : 0));
        Log.e("notes", "----------" + notes);
        // On a day when a free song was offered, the notice is held back. performAction shows it
        // after the claim, so two dialogs do not open at once.
        if (freeFlag != true && !StringUtils.isEmpty(notes) && StringUtils.getDayCatid(2846) == 0){
            String[] noteParts = notes.split("\\|");
            // The day flag is set before the length check, so a note with neither two nor three
            // parts uses up the day without showing anything.
            StringUtils.setDayCatid(2846);
            if(noteParts.length == 2){
                showNoticeDialog(1,noteParts);
            }else if(noteParts.length == 3){
                showNoticeDialog(2,noteParts);
            }
        }

    }

    @Override
    public void showSongs(List<SongEntity> songs) {
        List<String> shopSongHashs = new ArrayList<String>();
        if (songs != null && songs.size() > 0) {
            allShopSongs.clear();
            // Clearing before inserting keeps the cache equal to the latest server list;
            // allShopSongs is then read back from it.
            SongCacheDao.getInstance(this).deleteByType(0);
            SongCacheDao.getInstance(this).insertAll(songs);
            allShopSongs.addAll(SongCacheDao.getInstance(this).queryByType(0));
            shopLinearLayout.setVisibility(View.GONE);
            shopRecycler.setVisibility(View.VISIBLE);
            shopSongs.clear();

            for (Iterator<SongEntity> it = songs.iterator(); it.hasNext(); ) {
                SongEntity info = it.next();
                // A song whose playurl_h is already a downloaded file is removed from the shop
                // view.
                if (DownloadDbHelper.getInstance(activityContext).isDownloaded(info.getPlayurl_h())) {
                    it.remove();
                    continue;
                }
                String pic_sh = info.getPic_sh();
                int good_id = 0;
                if (!StringUtils.isBlank(pic_sh)) {
                    // pic_sh needs at least three comma-separated fields before its first field
                    // counts as a goods id. For example, "12,a,b" gives 12, while "12,a" gives 0
                    // and the song is kept.
                    String[] pics = pic_sh.split(",");
                    if (pics.length >= 3)
                        good_id = StringUtils.toInt(pics[0]);
                }
                if (good_id > 0) {
                    boolean isBuy = OrderDataDbHelper.getInstance(this).existsByGoodsId(good_id);
                    if (isBuy) {
                        boolean isDownload = false;
                        // This local list shadows the downloads field and is queried fresh for
                        // every purchased song.
                        List<DownloadInfo> downloads = DownloadDbHelper.getInstance(activityContext).queryDownloads(1);
                        for (DownloadInfo downloadInfo : downloads) {
                            if (good_id == downloadInfo.getAudioInfo().getGood_id()) {
                                isDownload = true;
                                break;
                            }
                        }
                        // A purchased item is hidden only when some download carries the same
                        // goods id; a purchased but not-downloaded item stays visible.
                        if (isDownload) {
                            it.remove();
                        }
                    }
                }
            }
            // shopSongs now refers to the caller's list, which the loop above has already
            // modified.
            this.shopSongs = songs;
            Log.e("allShopSongs", "=====333===" + allShopSongs.size());
            // A new adapter needs its own click listener; the one attached in initData belonged to
            // the replaced adapter.
            shopSongsAdapter = new ShopSongsAdapter(shopSongs);
            shopRecycler.setAdapter(shopSongsAdapter);
            shopSongsAdapter.setOnItemClickListener(new ShopSongsAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, SongEntity song) {
                    PlayCountUpdater.reportPlay(song.getConid());
                    int fType = StringUtils.toInt(song.getPlayurl());
                    if (fType == 2) {
                        showFreeDownloadConfirm(song);
                    } else {
                        Intent intent = new Intent(activityContext, SongInfoActivity.class);
                        intent.putExtra("song", song);
                        startActivityForResult(intent,9);
                    }
                }
            });
        }
        // Runs even when the shop list is empty or null, so showSongsWithNote still gets its
        // chance to run.
        presenter.loadHomeData();
    }

    private void checkAppUpdate() {
        // All four values come from preferences. A prompt needs a latest version above 0, a
        // non-null message and a latest version above the minimum. For example, with a minimum of
        // 5 and a latest of 8, version 4 gets the forced dialog, version 6 the optional one and
        // version 8 none.
        int constraint = PreferenceHelper.getInstance().getInt("APP_download_ver_constraint", 0);

        int ver = PreferenceHelper.getInstance().getInt("APP_download_ver", 0);
        String msg = PreferenceHelper.getInstance().getString("APP_download_msg");
        // Stored in the field because performAction type 3 reads it later, after the permission
        // request.
        downloadUrl = PreferenceHelper.getInstance().getString("APP_download_url");
        if (ver > 0 && msg != null && ver > constraint) {
            int appVer = DeviceUtil.getVersionCode(activityContext);
            if (appVer < constraint) {
                showConstraintUpgradeDialog(msg, downloadUrl);
            }else if (appVer < ver) {
                showUpgradeDialog(msg, downloadUrl);
            }
        }

    }

    /**
     * Assigned only by the forced dialog. The progress callback that uses it runs only when
     * useSimpleUpgrade is false, which only that dialog sets.
     */
    ProgressBar upgradeProgressBar;

    /**
     * Cannot be cancelled or dismissed; its only action starts the upgrade with a progress bar.
     */
    private void showConstraintUpgradeDialog(String msg, String downloadUrl) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_app_upgrade_constraint);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable ( new ColorDrawable ( 0 ) );

        TextView appVer = window.findViewById(R.id.tv_app_ver);
        StringBuffer stringBuffer = new StringBuffer();
        // The message is split on "@": the first part is the version label and the rest become
        // numbered lines. For example, "2.1@A@B" shows "2.1" and the lines "1、A" and "2、B". A
        // message with a single part is shown as item 1, and an empty message shows default text.
        String[] msgParts = msg.split("@");
        if (msgParts != null && msgParts.length > 0 && msg.length() > 0) {
            int length = msgParts.length;
            if (length > 1) {
                appVer.setText("最新版本：" + msgParts[0]);
                for (int i = 1; i < length; i++) {
                    stringBuffer.append(i + "、" + msgParts[i]);
                    stringBuffer.append("\n");
                }
            } else {
                appVer.setText("最新版本");
                stringBuffer.append("1、" + msgParts[0]);
            }
        } else {
            appVer.setText("最新版本");
            stringBuffer.append("1、修复已知bug等");
        }
        TextView tv_upgrade_msg = window.findViewById(R.id.tv_upgrade_msg);
        tv_upgrade_msg.setText(stringBuffer.toString());
        TextView tv_btn_upgrade = window.findViewById(R.id.tv_btn_upgrade);
        upgradeProgressBar = window.findViewById(R.id.progress_bar);
        tv_btn_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                useSimpleUpgrade = false;
                checkNetworkAndDownload(3, null, null);
            }
        });
    }
    /**
     * 提示版本信息
     */
    private void showUpgradeDialog(String msg, String downloadUrl) {
        // Uses the same message parsing as the forced dialog, but can be closed. Its upgrade
        // button keeps the current useSimpleUpgrade value, which stays true unless the forced
        // dialog has run.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_app_upgrade);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable ( new ColorDrawable ( 0 ) );

        TextView appVer = window.findViewById(R.id.tv_app_ver);
        StringBuffer stringBuffer = new StringBuffer();
        String[] msgParts = msg.split("@");
        if (msgParts != null && msgParts.length > 0 && msg.length() > 0) {
            int length = msgParts.length;
            if (length > 1) {
                appVer.setText("最新版本：" + msgParts[0]);
                for (int i = 1; i < length; i++) {
                    stringBuffer.append(i + "、" + msgParts[i]);
                    stringBuffer.append("\n");
                }
            } else {
                appVer.setText("最新版本");
                stringBuffer.append("1、" + msgParts[0]);
            }
        } else {
            appVer.setText("最新版本");
            stringBuffer.append("1、修复已知bug等");
        }
        TextView tv_upgrade_msg = window.findViewById(R.id.tv_upgrade_msg);
        tv_upgrade_msg.setText(stringBuffer.toString());

        TextView tv_btn_ok = window.findViewById(R.id.tv_btn_ok);
        TextView tv_btn_upgrade = window.findViewById(R.id.tv_btn_upgrade);
        tv_btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tv_btn_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkNetworkAndDownload(3, null, null);
            }
        });
    }
    String downloadUrl = "";
    /**
     * true selects UpgradeHelper.startUpgrade; false selects the variant that reports progress to
     * upgradeProgressBar.
     */
    boolean useSimpleUpgrade = true;

    /**
     * The index picks which free-song dialog content is shown; claiming sends the song through the
     * network check as type 0.
     */
    private void showFreeSongDialog(final SongEntity song, int index) {
        FreeSongDialogFragment fragment = FreeSongDialogFragment.newInstance(index);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragment.show(transaction, "df");
        fragment.setListener(new FreeSongDialogFragment.OnFreeSongClaimedListener() {
            @Override
            public void onClaimed() {
                checkNetworkAndDownload(0, song, null);
            }
        });
    }

    /**
     * Every branch runs only after the storage permission is granted. Types 0 and 1 build an
     * AudioInfo and queue it, type 2 changes an existing task and type 3 starts the app upgrade.
     */
    private void performAction(final int type, final SongEntity song, final DownloadInfo downloadInfo) {
        //动态申请权限
        AndPermission.with(this).requestCode(PERMISSION_REQUEST_CODE).permission(com.yanzhenjie.permission.Permission.STORAGE).callback(new com.yanzhenjie.permission.PermissionListener() {
            @Override
            public void onSucceed(int requestCode, @NonNull List<String> grantPermissions)
            {
                // Successfully.
                if (requestCode == PERMISSION_REQUEST_CODE)
                {
                    if (type == 3) {
                        if (useSimpleUpgrade) {
                            UpgradeHelper.startUpgrade(activityContext, "89636",
                                        downloadUrl, activityContext.getPackageName());
                        } else {
                            UpgradeHelper.startUpgradeWithProgress(activityContext, "89636",
                                        downloadUrl, activityContext.getPackageName(),
                                        new UpgradeCallback.ProgressListener() {
                                            @Override
                                            public void onProgress(long progress) {
                                                upgradeProgressBar.setVisibility(View.VISIBLE);
                                                // The long progress value is cast to int before it
                                                // is applied to the bar.
                                                upgradeProgressBar.setProgress((int) progress);
                                            }
                                        });
                        }
                    } else if (type == 2) {
                        // INT adds the task, WAIT cancels it and DOWNLOADING pauses it; any other
                        // status leaves the task unchanged.
                        int status = DownloadStatusManager.getInstance().getStatus(downloadInfo.getDHash());
                        Log.e("=======status===","====="+status);
                        if (status == DownloadTaskConstant.INT.getValue()) {
                            DownloadStatusManager.getInstance().addTask(downloadInfo.getAudioInfo());
                        }else if (status == DownloadTaskConstant.WAIT.getValue()) {
                            DownloadStatusManager.getInstance().cancelTask(downloadInfo.getDHash());
                        }else if (status == DownloadTaskConstant.DOWNLOADING.getValue()) {
                            DownloadStatusManager.getInstance().pauseTask(downloadInfo.getDHash());
                        }
                    } else if (type == 1) {
                        // Shop items download from playurl_h and use pic_b as the picture, while
                        // type 0 uses playurl and pic_s.
                        String playUrl = song.getPlayurl_h();
                        String picUrl = song.getPic_b();
                        AudioInfo playInfo = new AudioInfo();
                        playInfo.setConid(song.getConid());
                        playInfo.setPic_s(picUrl);
                        playInfo.setSong_type(1);
                        int good_id = 0;
                        String pic_sh = song.getPic_sh();
                        if (!StringUtils.isBlank(pic_sh)) {
                            String[] pics = pic_sh.split(",");
                            if (pics.length >= 3)
                                good_id = StringUtils.toInt(pics[0]);
                        }
                        playInfo.setGood_id(good_id);
                        playInfo.setHash(playUrl);
                        playInfo.setSongName(song.getTitle());
                        playInfo.setFileExt("mp4");
                        playInfo.setType(1);
                        // Once queued, progress comes back through downloadReceiver broadcasts.
                        DownloadStatusManager.getInstance().addTask(playInfo);
                        // The queued item is removed from the shop view and a new adapter with its
                        // click listener is attached to show the change.
                        for (Iterator<SongEntity> it = shopSongs.iterator(); it.hasNext(); ) {
                            SongEntity info = it.next();
                            if (info.getPlayurl_h().equals(song.getPlayurl_h())) {
                                it.remove();
                            }
                        }
                        shopSongsAdapter = new ShopSongsAdapter(shopSongs);
                        shopRecycler.setAdapter(shopSongsAdapter);
                        shopSongsAdapter.setOnItemClickListener(new ShopSongsAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(View view, SongEntity song) {
                                PlayCountUpdater.reportPlay(song.getConid());
                                int fType = StringUtils.toInt(song.getPlayurl());
                                if (fType == 2) {
                                    showFreeDownloadConfirm(song);
                                } else {
                                    Intent intent = new Intent(activityContext, SongInfoActivity.class);
                                    intent.putExtra("song", song);
                                    startActivityForResult(intent,9);
                                }
                            }
                        });
                    } else if (type == 0) {//点击的是首页的信息
                        String playUrl = song.getPlayurl();
                        String picUrl = song.getPic_s();
                        AudioInfo playInfo = new AudioInfo();
                        playInfo.setConid(song.getConid());
                        playInfo.setPic_s(picUrl);
                        playInfo.setSong_type(1);
                        int good_id = 0;
                        String pic_sh = song.getPic_sh();
                        if (!StringUtils.isBlank(pic_sh)) {
                            String[] pics = pic_sh.split(",");
                            if (pics.length >= 3)
                                good_id = StringUtils.toInt(pics[0]);
                        }
                        playInfo.setGood_id(good_id);
                        playInfo.setHash(playUrl);
                        playInfo.setSongName(song.getTitle());
                        playInfo.setFileExt("mp4");
                        playInfo.setType(1);
                        // After queueing, same-hash entries are removed and the list is rebuilt
                        // from the database, the same steps as the free-song grant.
                        DownloadStatusManager.getInstance().addTask(playInfo);

                        for (Iterator<DownloadInfo> it = downloads.iterator(); it.hasNext(); ) {
                            DownloadInfo info = it.next();
                            if (song.getPlayurl().equals(info.getDHash())) {
                                it.remove();
                            }
                        }
                        List<DownloadInfo> reloadedDownloads = DownloadDbHelper.getInstance(activityContext).queryDownloads(1);
                        if (reloadedDownloads != null && reloadedDownloads.size() > 0) {
                            downloads.clear();
                            downloads.addAll(reloadedDownloads);
                        }
                        mySongsAdapter.notifyDataSetChanged();
                    }
                    Log.e("notes---666--", "" + notes);
                    Log.e("getDayCatid---66--", "" + StringUtils.getDayCatid(2846));
                    // Shows the notice held back by showSongsWithNote, at most once per day and
                    // one second after the action, whichever type ran.
                    if (!StringUtils.isEmpty(notes) && StringUtils.getDayCatid(2846) == 0){
                        final String[] noteParts = notes.split("\\|");
                        StringUtils.setDayCatid(2846);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(noteParts.length == 2){
                                    showNoticeDialog(1,noteParts);
                                }else if(noteParts.length == 3){
                                    showNoticeDialog(2,noteParts);
                                }
                            }
                        }, 1000);
                    }
                }
            }

            @Override
            public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
                // Failure.
                if (requestCode == PERMISSION_REQUEST_CODE) {
                    // Even when the permission is refused, the day's pending notice is still
                    // shown.
                    ToastUtils.showShort("你拒绝了我们的权限申请，真是不能愉快的玩耍了！");
                    if (!StringUtils.isEmpty(notes) && StringUtils.getDayCatid(2846) == 0){
                        final String[] noteParts = notes.split("\\|");
                        StringUtils.setDayCatid(2846);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(noteParts.length == 2){
                                    showNoticeDialog(1,noteParts);
                                }else if(noteParts.length == 3){
                                    showNoticeDialog(2,noteParts);
                                }
                            }
                        }, 1000);
                    }
                }
                // 用户拒绝授权，但选择了“不再提示”按钮，那么这里可以显示一个提示引导用户到权限设置页去打开相应的权限。
                if (AndPermission.hasAlwaysDeniedPermission(activityContext, deniedPermissions))
                {
                    AndPermission.defaultSettingDialog(HomeActivity.this, SETTINGS_REQUEST_CODE).show();
                }
            }
        }).rationale(new com.yanzhenjie.permission.RationaleListener() {
            @Override
            public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
                // AndPermission calls this when the system says a reason should be shown before
                // asking again.
                AndPermission.rationaleDialog(activityContext, rationale).show();
            }
        }).start();
    }

    /**
     * Opens the settings fragment with a fade transition.
     */
    protected void showSettingsDialog() {
        MyDialogFragment fragment = new MyDialogFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragment.show(transaction, "df");
    }

    /**
     * Confirming sends the free shop item through the network check as type 1; declining does
     * nothing.
     */
    protected void showFreeDownloadConfirm(final SongEntity song) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否下载免费项目");
        builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
            }
        });
        builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                checkNetworkAndDownload(1, song, null);
            }
        });
        builder.create();
        builder.show();
    }

    Timer exitTimer = new Timer();
    /**
     * Runs on the Timer's thread and only resets the static flags.
     */
    TimerTask exitTask = new TimerTask() {
        public void run() {
            backPressed = false;
            exitTimerExpired = true;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a back press counts; auto-repeat events from a held key fall
        // through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if (!backPressed) {
                backPressed = true;
                ToastUtils.showShort("再按一次退出程序");
                // java.util.Timer runs a TimerTask instance only once, so each press schedules a
                // fresh task that runs exitTask.
                exitTimer.schedule(new TimerTask() {
                    public void run() {
                        exitTask.run();
                    }
                }, 2000);
            } else {
                // Clears the mobile-data warning flag before exiting, as onDestroy does.
                PreferenceHelper.getInstance().putInt("exit_flag", 0);
                AppManager.getInstance().exitApp(activityContext);
            }
            // The back event is consumed in both branches, so the activity never finishes through
            // the default back handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request returning result code 7 triggers a shop-button click after one second, which
        // shows my songs and reloads both lists; the request code is not checked.
        if (resultCode == 7) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    shopBtn.performClick();
                }
            }, 1000);
        }
    }

    @Override
    public void onAudioRemoved(AudioInfo info) {
        SongEntity songEntity = new SongEntity();
        songEntity.setPlayurl(info.getHash());
        songEntity.setPic_s(info.getPic_s());
        songEntity.setConid(info.getConid());
        songEntity.setTitle(info.getSongName());
        checkNetworkAndDownload(0,songEntity,null);
    }

    /**
     * params[0] is the title and params[1] the message. "Go" with type 1 opens the shop panel.
     * Type 2 looks up the shop song whose playurl_h equals params[2].
     */
    public void showNoticeDialog(final int type, final String[] params) {
        pendingType = type;
        pendingParams = params;
        new AlertDialog.Builder(this)
                .setTitle(params[0])
                .setMessage(params[1])
                .setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton("前往", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (type == 1) {
                            Log.e("前往" , "----------1");
                            myBtn.performClick();
                        } else if (type == 2) {
                            Log.e("前往" , "----------2");
                            boolean flag = false;
                            SongEntity selectEntity = null;

                            Log.e("allShopSongs" , "----------" + allShopSongs.size() + "");
                            int good_id = 0;
                            if (allShopSongs != null && allShopSongs.size() > 0) {
                                // The whole list is scanned, so if several songs share the url,
                                // the last match sets selectEntity and good_id.
                                for (int i = 0; i < allShopSongs.size(); i++) {
                                    Log.e("allShopSongs" , "----------" + allShopSongs.get(i).getPlayurl_h());
                                    Log.e("allShopSongs" , "----------" + allShopSongs.get(i).getPic_sh());
                                    if (allShopSongs.get(i).getPlayurl_h().equals(params[2])) {
                                        selectEntity = allShopSongs.get(i);
                                        PlayCountUpdater.reportPlay(selectEntity.getConid());
                                        // Unlike showSongs, this reads the first field of pic_sh
                                        // without requiring three fields.
                                        String pic_sh = selectEntity.getPic_sh();
                                        // A blank pic_sh or a non-numeric first field gives 0, as
                                        // StringUtils.toInt does elsewhere.
                                        good_id = StringUtils.isBlank(pic_sh) ? 0 : StringUtils.toInt(pic_sh.split(",")[0]);
                                    }
                                }
                            }
                            // Any order with this goods id counts as purchased; the user is then
                            // sent to the shop panel instead of the detail page.
                            if (good_id > 0) {
                                List<OrderEntity> orders = OrderDataDbHelper.getInstance(HomeActivity.this).queryAll();
                                if (orders != null && orders.size() > 0) {
                                    for (int j = 0; j < orders.size(); j++) {
                                        if (orders.get(j).getGoods_id() == good_id ) {
                                            flag = true;
                                        }
                                    }
                                }
                            }
                            if (flag == true) {
                                Log.e("前往" , "---flag-------1");
                                myBtn.performClick();
                            } else {
                                // An item not purchased opens the detail page with if_buy "0" and
                                // request code 9, the same code used by shop item clicks.
                                Intent intent = new Intent(activityContext,SongInfoActivity.class);
                                intent.putExtra("if_buy","0");
                                intent.putExtra("song",selectEntity);
                                startActivityForResult(intent,9);
                            }
                        }
                    }
                })
                .show();
    }
}
