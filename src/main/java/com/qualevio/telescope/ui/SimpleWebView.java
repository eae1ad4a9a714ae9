/*
 * Web page screen with the shared top bar. onCreate loads whatever getUrl returns. Subclasses
 * override getUrl to show a fixed page, and otherwise the "url" intent extra is used.
 */
package com.qualevio.telescope.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualevio.telescope.BaseActivity;
import com.qualevio.telescope.R;

/**
 * 在顶部栏下显示 extra "url" 指向的网页
 */
public class SimpleWebView extends BaseActivity {

    protected WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_layout);
        findViewById(R.id.top_return).setVisibility(View.VISIBLE);
        webView = findViewById(R.id.webview);
        // 链接在本页内打开，不跳到外部浏览器
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getUrl());
    }

    /**
     * Subclasses override this, and onCreate calls it, so the override decides what is loaded.
     */
    protected String getUrl() {
        return getIntent().getStringExtra("url");
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        webView.destroy();
        super.onDestroy();
    }
}
