/*
 * Opens a feedback web page in the inherited WebView by POSTing user and client details as a form
 * body; the two start methods pass the URL, title and user fields as intent extras.
 * AdAlbumPickerProvider serves the page's file inputs: onShowFileChooser stores the page's
 * callback and opens the picker, and onImagesResult hands the chosen URIs, or null, back to it.
 * The back action steps through WebView history before finishing.
 */
package com.garrolix.libs.android.plugins.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSONObject;

import app.util.TextUtils2;
import app.util2.AppUtils;
import app.util2.Logger;

import com.garrolix.libs.android.plugins.utils.AdAlbumPickerProvider;

import java.util.List;

import picker.PickerHelper;

public class AdFeedbackTucaoActivity extends AdWebViewActivity implements PickerHelper.PickerListener {

    private static final Logger LOG = Logger.forClass(AdFeedbackTucaoActivity.class);

    /**
     * Pending file callback of the page, replaced by each onShowFileChooser call.
     */
    private ValueCallback filePathCallback = null;
    private AdAlbumPickerProvider albumPickerProvider = new AdAlbumPickerProvider();

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL is left to the WebView's default handling.
                if (url == null) return false;
                try {
                    // URLs with this scheme go to another app through ACTION_VIEW. If starting it
                    // throws, returning false lets the WebView handle the URL itself.
                    if (url.startsWith("weixin://")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(intent);
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }

                // Matching URLs load in this WebView. Any other URL returns true without being
                // loaded, so the WebView stays on the current page.
                if (url.contains("support.qq.com")) {
                    view.loadUrl(url);
                    return true;
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView that the chooser is handled and the callback
                // will be called later.
                filePathCallback = callback;
                AdFeedbackTucaoActivity.this.openFileChooser();
                return true;
            }
        });
    }

    public static void startSimple(Context context, String url, String title, String channelId) {
        // The user fields are passed as null, so onCreate leaves them out of the POST body.
        startWithExtras(context, url, title, channelId, null, null, null, null);
    }

    public static void startWithExtras(Context context, String url, String title, String channelId, String accountId, String nickName, String avatar, String contact) {
        Intent intent = new Intent(context, AdFeedbackTucaoActivity.class);
        intent.putExtra("KEY_URL", url);
        intent.putExtra("KEY_TITLE", title);
        intent.putExtra("KEY_ACCOUNT_ID", accountId);
        intent.putExtra("KEY_NICK_NAME", nickName);
        intent.putExtra("KEY_AVATAR", avatar);
        intent.putExtra("KEY_CHANNEL_ID", channelId);
        intent.putExtra("KEY_CONTACT", contact);
        context.startActivity(intent);
    }

    // 自定义选择器
    private void openFileChooser() {
        albumPickerProvider.pickImage(this, 1);
    }

    /**
     * Empty override, so this activity shows no loading indicator.
     */
    @Override
    public void showLoading(String text) {

    }

    @Override
    public void onImagesResult(boolean success, boolean isCam, List filePathUris) {
        if (success) {
            deliverFileUris(filePathUris);
        } else {
            // A null value tells the WebView the pick was cancelled, which lets the page open
            // another chooser.
            filePathCallback.onReceiveValue(null);
        }
    }

    public void deliverFileUris(List uris) {
        try {
            // Converts the list to the Uri[] the WebView callback expects; any exception is only
            // printed.
            filePathCallback.onReceiveValue((Uri[]) uris.toArray(new Uri[0]));
            LOG.d("回调返回文件路径:" + uris);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finishActivity() {
        // Goes back one page while history exists and finishes only from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.finishActivity();
        }
    }

    @Override
    protected void onNavigateBack() {
        // The navigation back action finishes at once and skips the WebView history.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picker sees each result first; results it does not claim go to the superclass.
        if (albumPickerProvider.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("KEY_URL");
        String title = getIntent().getStringExtra("KEY_TITLE");
        String accountId = getIntent().getStringExtra("KEY_ACCOUNT_ID");
        String nickname = getIntent().getStringExtra("KEY_NICK_NAME");
        String avatar = getIntent().getStringExtra("KEY_AVATAR");
        String channelId = getIntent().getStringExtra("KEY_CHANNEL_ID");
        String contact = getIntent().getStringExtra("KEY_CONTACT");


        // The given title replaces the default only when it is non-empty.
        if (TextUtils2.allNotEmpty(title)) {
            setTitle(title);
        }

        // Picker and WebView clients are set up before postUrl, so the first load already uses
        // them.
        albumPickerProvider.init(this);
        initWebView();

        // Nickname, avatar and openid are added only when non-empty. The fixed client fields
        // always follow, and the body ends with a trailing '&'; nickname, avatar and customInfo
        // are URL-encoded, e.g.
        // "openid=42&clientVersion=1.0&os=android&...&customInfo={...}&".
        StringBuilder postParams = new StringBuilder();
        if (TextUtils2.allNotEmpty(nickname)) {
            postParams.append("nickname=").append(TextUtils2.urlEncode(nickname)).append("&");
        }
        if (TextUtils2.allNotEmpty(avatar)) {
            postParams.append("avatar=").append(TextUtils2.urlEncode(avatar)).append("&");
        }
        if (TextUtils2.allNotEmpty(accountId)) {
            // The account ID is appended without URL encoding, unlike the nickname and the avatar.
            postParams.append("openid=").append(accountId).append("&");
        }

        // customInfo bundles the package name, the channel and the contact as JSON; fastjson
        // leaves out keys whose values are null by default.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pkgName", getPackageName());
        jsonObject.put("channelId", channelId);
        jsonObject.put("contact", contact);
        String customInfo = jsonObject.toJSONString();

        postParams.append("clientVersion=" + AppUtils.getVersionName(this)).append("&")
                .append("os=android").append("&")
                .append("osVersion=Android-").append(Build.VERSION.RELEASE).append("&")
                .append("clientInfo=").append(Build.BRAND).append("-").append(Build.MODEL).append("&")
                .append("customInfo=").append(TextUtils2.urlEncode(customInfo)).append("&");

        // The body is sent as UTF-8 bytes, and postUrl makes the first load a POST.
        byte[] paramsByte = TextUtils2.toUtf8Bytes(postParams.toString());
        webView.postUrl(url, paramsByte);
    }
}
