/*
 * Opens the KEY_URL page in a WebView with JavaScript and DOM storage enabled, keeping link
 * navigation inside the same view. The title comes from KEY_TITLE, or from the loaded page's title
 * when that extra is empty. A progress bar tracks loading and hides at 100. Back navigation steps
 * through the WebView history before the activity closes, and an empty URL shows a toast and
 * finishes.
 */
package com.garrolix.libs.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garrolix.libs.android.common.R;

import app.util.TextUtils2;

import app.base.BaseActivity;

import app.util2.Logger;

public class WebViewActivity extends BaseActivity {
    private static final Logger logger = Logger.forClass(WebViewActivity.class);

    private String title = null;
    private ProgressBar progressBar = null;
    protected WebView webView = null;
    protected ViewGroup adLayout = null;

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is left to the WebView; any other link is loaded in this view, and
                // returning true stops the default handling.
                if (url == null) return false;
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This reads the title field, so the page title is used only when no KEY_TITLE was
                // supplied.
                if (TextUtils2.isEmpty(title)) {
                    setTitle(view.getTitle());
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);//设置进度值
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);//如果加载完成，进度条消失
            }
        });
    }

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
        // Android.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("KEY_URL", url);
        intent.putExtra("KEY_TITLE", title);
        context.startActivity(intent);
    }

    /**
     * A subclass may supply another layout, but it must contain the ll_ad, pb_progress and webView
     * ids that onCreate looks up.
     */
    protected int getLayoutId() {
        return R.layout.lib_common_activity_webview;
    }

    @Override
    public void finishActivity() {
        // Each back action undoes one page of WebView history; the activity finishes only when no
        // earlier page remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.finishActivity();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initToolbar();
        adLayout = (ViewGroup) findViewCompat(R.id.ll_ad);
        progressBar = (ProgressBar) findViewCompat(R.id.pb_progress);
        webView = (WebView) findViewCompat(R.id.webView);

        String url = getIntent().getStringExtra("KEY_URL");
        // This local variable shadows the field, so it is copied into the field for onPageFinished
        // to read.
        String title = getIntent().getStringExtra("KEY_TITLE");
        this.title = title;
        if (TextUtils2.allNotEmpty(title)) {
            setTitle(title);
        }

        // Runs after webView is found and before loadUrl, so both clients are in place for the
        // first page.
        initWebView();

        if (TextUtils2.allNotEmpty(url)) {
            webView.loadUrl(url);
        } else {
            showInfoToastRes(R.string.lib_common_cscw);
            finish();
        }
        // The bar is shown before any progress callback arrives; onProgressChanged hides it at
        // 100.
        progressBar.setVisibility(View.VISIBLE);
    }
}
