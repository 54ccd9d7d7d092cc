package app.web;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.callback.CaptchaCallback;

/**
 * Shows the remote captcha page (captcha_bridge_url) in a dialog over the activity. The page
 * reports through the JavaScript bridge "CaptchaBridge": onResult(success, data), where data is the
 * verify code on success or a reason on failure. Closing the dialog or a page that fails to load
 * counts as a failure. The callback hears exactly once, on the UI thread.
 */
public class CaptchaWebView extends WebView {

    private final Activity activity;
    private CaptchaCallback callback = null;
    private Dialog dialog = null;
    private boolean reported = false;

    public CaptchaWebView(Activity activity) {
        super(activity);
        this.activity = activity;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    report(false, String.valueOf(error.getDescription()));
                }
            }
        });
        addJavascriptInterface(new Bridge(), "CaptchaBridge");
    }

    public void setCallback(CaptchaCallback callback) {
        this.callback = callback;
    }

    /**
     * Shows the dialog on the first call, then loads the page into it.
     */
    @Override
    public void loadUrl(String url) {
        if (dialog == null) {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dialog.setOnDismissListener(d -> {
                report(false, null);
                destroy();
            });
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        }
        super.loadUrl(url);
    }

    private void report(boolean success, String data) {
        if (reported) {
            return;
        }
        reported = true;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (callback != null) {
            callback.onResult(success, data);
        }
    }

    private class Bridge {
        @JavascriptInterface
        public void onResult(boolean success, String data) {
            // Bridge calls arrive on a WebView thread.
            post(() -> report(success, data));
        }
    }
}
