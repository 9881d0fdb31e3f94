/*
 * Shows one web page whose url and title come as intent extras, switching between the WebView and
 * an error layout that has a reload button. The WebViewClient controls the switch through the
 * loadFailed flag: onPageStarted clears it, onReceivedError sets it and shows the error layout,
 * and onPageFinished reveals the page only while the flag is still clear.
 */
package com.mirira.happysongs.ui.userCenter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirira.happysongs.R;
import com.mirira.happysongs.ui.base.BaseActivity;

public class MyWebviewActivity extends BaseActivity {

    private WebView webView;
    private ImageButton reloadButton;
    private LinearLayout messageLayout;
    private TextView titleView;

    /**
     * The address from the intent, also used by the reload button; navigating inside the page does
     * not change it.
     */
    private String url = "";
    private String title;
    /**
     * Set by onReceivedError and cleared at the start of each page load.
     */
    private boolean loadFailed;


    @Override
    public int getLayoutId() {
        return R.layout.activity_mywebview;
    }

    @Override
    public void initView() {

        webView = this.findViewById(R.id.webView);
        reloadButton = this.findViewById(R.id.ib_reset_load);
        messageLayout = this.findViewById(R.id.lin_msg);
        titleView = this.findViewById(R.id.tv_title);

        url = getIntent().getStringExtra("url");
        title = getIntent().getStringExtra("title");

        titleView.setText(title);

        // The url extra must be present, because a missing extra is null and trim would throw. A
        // blank url shows the error layout without loading anything.
        if (!url.trim().isEmpty()) {
            webView.loadUrl(url);
        } else {
            webView.setVisibility(View.GONE);
            messageLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initData() {

        this.findViewById(R.id.image_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the intent url, not whichever page is currently shown.
                webView.loadUrl(url);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            // 开始加载网页时要做的工作
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadFailed = false;
                showLoading();
            }

            // 加载完成时要做的工作
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
                // The platform calls this after a failed load too; the error layout then stays.
                if (loadFailed) return;
                webView.setVisibility(View.VISIBLE);
                messageLayout.setVisibility(View.GONE);
            }

            // 加载网页失败时要做的工作
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // This overload also fires for failing subresources such as images, so one failed
                // resource hides the whole page until the next load.
                loadFailed = true;
                webView.setVisibility(View.GONE);
                messageLayout.setVisibility(View.VISIBLE);
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
