/*
 * Base for the app's screens: it sets the layout, registers the activity with push analytics and
 * AppManager, builds a modal loading dialog, then runs the subclass's initView and initData.
 * Lifecycle hooks report resume and pause to MobclickAgent and start or pause SoundManager's
 * music, so the background music follows whichever of these screens is in front.
 */
package com.mirira.happysongs.ui.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.widget.Toast;

import com.mirira.happysongs.util.SoundManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.socialize.UMShareAPI;
import com.zhy.autolayout.AutoLayoutActivity;

public abstract class BaseActivity extends AutoLayoutActivity implements LoadingView {
    public Context activityContext;
    private ProgressDialog loadingDialog;
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(getLayoutId());
        activityContext = this;
        PushAgent.getInstance(this).onAppStart();
        AppManager.getInstance().pushActivity(this);
        // The dialog is created before initView and initData, so those methods may call
        // showLoading.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("\u52a0\u8f7d\u4e2d...");
        // Not cancelable, so the dialog stays until hideLoading is called and a back press cannot
        // dismiss it during a load.
        loadingDialog.setCancelable(false);
        initView();
        initData();
    }

    /**
     * 设置activity布局文件{@link R.layout.*}
     */
    @LayoutRes
    public abstract int getLayoutId();

    /**
     * init views
     */
    public abstract void initView();

    /**
     * init data
     */
    public abstract void initData();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so that UMShareAPI can complete share flows started from this screen.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        SoundManager.startMusic();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        SoundManager.pauseMusic();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops this activity from AppManager's stack so the stack does not keep destroyed
        // screens.
        AppManager.getInstance().removeActivity(this);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showLoading() {
        // The isShowing checks turn a repeated showLoading or hideLoading call into a no-op
        // instead of reopening or dismissing the dialog again.
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoadError() {
        showToast("\u52a0\u8f7d\u9519\u8bef...");
    }
}
