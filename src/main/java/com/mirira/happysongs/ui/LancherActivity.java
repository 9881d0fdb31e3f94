package com.mirira.happysongs.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.mirira.happysongs.R;
import com.mirira.happysongs.util.SoundManager;

public class LancherActivity extends AppCompatActivity {
    private String logTag = "==LancherActivity==";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lancher);
        // Launch music starts right away and plays during the 2000 ms splash delay.
        SoundManager.playLaunchMusic();
        // The no-argument Handler posts to this thread's looper, the main one in onCreate;
        // finish() keeps the splash out of the back stack.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(LancherActivity.this, HomeActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000);
    }
}
