/*
 * Runs a file server rooted at the ROOT_PATH extra on the PORT extra, which defaults to 8888, and
 * shows its address and state. onCreate builds the fileServer and the Wi-Fi manager, then starts
 * the server unless the root path is empty. As the StateListener, onCount shows the URL made from
 * the Wi-Fi address and the reported port, and onFinish shows a failure message. The retry button
 * restarts the server, the stop button finishes the activity, and onDestroy always stops the
 * server. Both callbacks switch the same views between a success state and a retry state.
 */
package com.garrolix.libs.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrolix.libs.android.common.R;

import app.util.TextUtils2;

import app.base.BaseActivity;

import java.io.File;

import loader.ConvertCallback;

import loaderimpl.ConvertTask;

import callback.listeners.StateListener;

public class WebFileServerActivity extends BaseActivity implements StateListener {
    protected ViewGroup adLayout;

    protected ViewGroup areaAdLayout = null;

    private ImageView iconView = null;
    private TextView urlTextView = null;
    private TextView tipsTextView = null;
    private Button retryButton = null;
    private Button stopButton = null;
    private ConvertCallback fileServer = null;

    private WifiManager wifiManager = null;
    private String rootPath = null;
    /**
     * Used when the PORT extra is absent; onCreate overwrites it with the extra otherwise.
     */
    private int port = 8888;

    private static String ipToString(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * A missing WifiManager counts as disabled, so callers never dereference a null manager.
     */
    private boolean isWifiDisabled() {
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * Uses the current rootPath and port; both onCreate and the retry button call it, and the
     * button argument is not read.
     */
    private void startServer(View button) {
        fileServer.startServer(new File(rootPath), port);
    }

    /**
     * A requestCode above 0 starts the activity for a result; 0 or a negative value starts it
     * plainly, with no result delivered.
     */
    public static void start(Activity from, String rootPath, int port, int requestCode) {
        Intent intent = new Intent(from, WebFileServerActivity.class);
        intent.putExtra("ROOT_PATH", rootPath);
        intent.putExtra("PORT", port);
        if (requestCode > 0) {
            from.startActivityForResult(intent, requestCode);
        } else {
            from.startActivity(intent);
        }
    }

    @Override
    public void onCount(int port) {
        runOnUiThreadSafe(() -> {
            // Without a usable Wi-Fi address, the retry state is shown even though a port was
            // reported.
            if (TextUtils2.isEmpty(getLocalIpAddress())) {
                showErrorToastRes(R.string.lib_common_qxljdwfwl);
                urlTextView.setTextColor(getResources().getColor(R.color.lib_common_danger));
                urlTextView.setText(R.string.lib_common_qxljdwfwl);
                tipsTextView.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
                iconView.setColorFilter(getResources().getColor(R.color.lib_common_info));
            } else {
                urlTextView.setTextColor(getResources().getColor(R.color.lib_common_success));
                // The URL joins the Wi-Fi address with the port passed to this callback, not the
                // port field.
                urlTextView.setText("http://" + getLocalIpAddress() + ":" + port);
                tipsTextView.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);
                iconView.setColorFilter(getResources().getColor(R.color.lib_common_success));
            }
        });
    }

    /**
     * Returns null when Wi-Fi is off, when there is no connection info, when the address is 0, or
     * when the dotted text starts with "0".
     */
    public String getLocalIpAddress() {
        if (isWifiDisabled()) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        int ipAddress = wifiInfo.getIpAddress();
        if (ipAddress == 0) {
            return null;
        }
        String address = ipToString(ipAddress);
        // Octets are printed without leading zeros, so this matches only a first octet of 0.
        if (address.startsWith("0")) {
            return null;
        }
        return address;
    }

    /**
     * Always shows the failure state. The message depends only on whether Wi-Fi is currently
     * enabled.
     */
    @Override
    public void onFinish() {
        runOnUiThreadSafe(() -> {
            if (isWifiDisabled()) {
                urlTextView.setText(R.string.lib_common_qxljdwfwl);
                showErrorToastRes(R.string.lib_common_qxljdwfwl);
            } else {
                urlTextView.setText(R.string.lib_common_qdfwqsb);
                showErrorToastRes(R.string.lib_common_qdfwqsb);
            }
            urlTextView.setTextColor(getResources().getColor(R.color.lib_common_danger));
            tipsTextView.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            iconView.setColorFilter(getResources().getColor(R.color.lib_common_info));
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The keep-screen-on flag is set on the window before super.onCreate runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lib_common_activity_web_file_server);
        initToolbar();
        setTitle(R.string.lib_common_wfwjgl);
        adLayout = (ViewGroup) findViewCompat(R.id.ll_ad);
        iconView = (ImageView) findViewCompat(R.id.iv_icon);
        urlTextView = (TextView) findViewCompat(R.id.tv_url);
        tipsTextView = (TextView) findViewCompat(R.id.tv_tips);
        retryButton = (Button) findViewCompat(R.id.btn_retry);
        stopButton = (Button) findViewCompat(R.id.btn_stop);
        areaAdLayout = (ViewGroup) findViewCompat(R.id.ll_area_ad);
        stopButton.setOnClickListener(v -> {
            finish();
        });
        retryButton.setOnClickListener(v -> startServer(v));
        // Created before the rootPath check, so onDestroy's stopServer has an instance even
        // when onCreate finishes early.
        fileServer = new ConvertTask(getAppInstance(), this);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        rootPath = getIntent().getStringExtra("ROOT_PATH");
        port = getIntent().getIntExtra("PORT", port);
        if (TextUtils2.isEmpty(rootPath)) {
            showErrorToastRes(R.string.lib_common_cscw);
            // A caller that used a request code receives a cancel result for the empty root path.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        startServer(retryButton);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called on every destroy, including recreation, after super.onDestroy has run.
        fileServer.stopServer();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
