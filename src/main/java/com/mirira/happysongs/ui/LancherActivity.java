/*
 * Splash screen that plays the launch music, starts an app-version request whose result goes into
 * preferences, and after two seconds opens HomeActivity and finishes itself. The version request
 * and the timer run independently of each other, so a reply that takes longer than two seconds is
 * stored after the home screen has already started.
 */
package com.mirira.happysongs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.guiying.module.common.utils.PreferenceHelper;
import com.mirira.happysongs.R;
import com.mirira.happysongs.api.HappySongsApi;
import com.mirira.happysongs.model.AppVersion;
import com.mirira.happysongs.ui.base.ResultCallback;
import com.mirira.happysongs.util.SoundManager;

public class LancherActivity extends AppCompatActivity {
    private String logTag = "==LancherActivity==";
    /**
     * Created in a field initializer, so it posts to the looper of the main thread, where onCreate
     * runs.
     */
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lancher);
        SoundManager.playLaunchMusic();
        // The app's latest version, stored during the splash for HomeActivity's upgrade check.
        HappySongsApi.getAppVersion(new ResultCallback<AppVersion>() {
            @Override
            public void onSuccess(AppVersion version) {
                PreferenceHelper.getInstance().putInt("APP_download_ver", version.getVer());
                PreferenceHelper.getInstance().putInt("APP_download_ver_constraint", version.getConstraint());
                PreferenceHelper.getInstance().putString("APP_download_msg", version.getMsg());
                PreferenceHelper.getInstance().putString("APP_download_url", version.getUrl());
            }

            @Override
            public void onFailure(String message) {
            }

            @Override
            public void onLoadError() {
            }

            @Override
            public void onComplete() {
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LancherActivity.this, HomeActivity.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so pressing back in
                // HomeActivity does not return here.
                finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash early (back) cancels the home screen's start.
        handler.removeCallbacksAndMessages(null);
    }
}
