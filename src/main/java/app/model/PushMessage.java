/*
 * Describes a push message and carries out its click action. The JSON constructor fills the
 * fields, and the static handleAction dispatches on actionType to one of four private handlers.
 * Each handler checks its own required fields and does nothing when they are blank. The download
 * handler copies a link, shows a dialog and may then open actionUrl. The mini-program handler
 * first checks whether mini programs are blocked and shows a toast instead.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.activity.AdWebViewActivity;

import app.util.TextUtils2;

import app.account.AccountManager;

import app.util2.AppUtils;
import app.util2.ClipboardUtils;
import app.util2.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送信息
 */
public class PushMessage {

    private String title = null;
    private String content = null;
    private String iconUrl = null;
    private boolean outAppAlert = false;
    /**
     * Starts as an empty list and is replaced only when the JSON carries a non-empty array, so the
     * getter returns an empty list rather than null unless setImageUrls is given null.
     */
    private List imageUrls = new ArrayList<>();

    private int actionType = 0;// 0=不执行任何操作,1/3=打开链接,2=显示网页(内置),4=小程序,5=复制下载地址并显示对话框
    private String pkgName = null;// 可选参数,actionType=4时使用,小程序原始ID
    private String actionUrl = null;// 可选参数,actionType=1,2,3时:链接地址,actionType=4时:小程序path

    private String downloadUrl = null;// 可选参数,actionType=5时使用,请求下载的地址
    private String successMessage = null;// 可选参数,actionType=5时使用,复制成功后的提示信息

    public PushMessage() {

    }

    /**
     * Returns true for action types 1 to 5 even when the chosen handler then does nothing because
     * of blank fields. It returns false for a null message, type 0 or any other value.
     */
    public static boolean handleAction(Context context, PushMessage pm) {
        if (pm != null && pm.getActionType() != 0) {
            switch (pm.getActionType()) {
                case 1:// 执行跳转(系统浏览器或者其它可处理软件)
                case 3:
                    openLink(context, pm);
                    break;
                case 2:// 显示网页(内置)
                    openWebView(context, pm);
                    break;
                case 4:// 小程序
                    openMiniProgram(context, pm);
                    break;
                case 5:// 复制下载地址并显示对话框
                    showDownloadDialog(context, pm);
                    break;
                default:
                    return false;
            }
            return true;
        }
        return false;
    }

    private static void openLink(Context context, PushMessage pm) {
        AppUtils.openUrl(context, pm.getActionUrl());
    }

    /**
     * Acts only when both downloadUrl and successMessage are non-blank. Otherwise nothing is
     * copied and no dialog appears.
     */
    private static void showDownloadDialog(Context context, PushMessage pm) {
        String downloadUrl = pm.downloadUrl;
        String successMessage = pm.successMessage;
        String actionUrl = pm.actionUrl;
        if (TextUtils2.allNotEmpty(downloadUrl, successMessage)) {
            ClipboardUtils.copyText(context, downloadUrl);
            // With a non-Activity context the link is still copied to the clipboard, but no dialog
            // is shown.
            if (context instanceof Activity) {
                UiUtils.showAlert((Activity) context,
                        context.getString(R.string.lib_plugins_fzcg),
                        successMessage,
                        context.getString(R.string.lib_plugins_hd),
                        (dialog, which) -> {
                            // The positive button opens actionUrl only when it is non-blank; the
                            // negative button just dismisses the dialog.
                            if (TextUtils2.isNotEmpty(actionUrl)) {
                                AppUtils.openUrl(context, pm.getActionUrl());
                            }
                        },
                        context.getString(R.string.lib_common_qx),
                        (dialog, which) -> {
                        });
            }
        }
    }

    private static void openWebView(Context context, PushMessage pm) {
        // Blank actionUrl does nothing. Any exception from starting the activity is printed and
        // swallowed, so callers cannot tell whether the page opened.
        try {
            if (TextUtils2.allNotEmpty(pm.actionUrl)) {
                if (TextUtils2.allNotEmpty(pm.title)) {
                    AdWebViewActivity.start(context, pm.actionUrl, pm.title);
                } else {
                    AdWebViewActivity.start(context, pm.actionUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void openMiniProgram(Context context, PushMessage pm) {
        // When blocked, the toast is posted to the UI thread, so this handler can be called from
        // any thread.
        if (AppUtils.isMiniProgramBlocked()) {
            UiUtils.runOnUiThread(() -> Toast.makeText(context, R.string.lib_plugins_zswfdkwxtcxts, Toast.LENGTH_LONG).show());
        } else {
            String rawOpenId = pm.pkgName;
            String path = pm.actionUrl;
            // Here pkgName is used as the mini-program id and actionUrl as its path; both must be
            // non-blank or nothing is launched.
            if (TextUtils2.allNotEmpty(rawOpenId, path)) {
                AccountManager.getInstance().launchMiniProgram(context, rawOpenId, path, null);
            }
        }
    }

    public int getActionType() {
        return actionType;
    }


    public String getActionUrl() {
        return actionUrl;
    }


    public String getContent() {
        return content;
    }


    public String getIconUrl() {
        return iconUrl;
    }

    public List getImageUrls() {
        return imageUrls;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getTitle() {
        return title;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setImageUrls(List imageUrls) {
        this.imageUrls = imageUrls;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Reads every field from fastjson. Missing string keys become null, while missing "actionType"
     * and "outAppAlert" become 0 and false.
     */
    public PushMessage(JSONObject jo) {
        setTitle(jo.getString("title"));
        setContent(jo.getString("content"));
        setIconUrl(jo.getString("iconUrl"));
        setActionType(jo.getIntValue("actionType"));
        setPkgName(jo.getString("pkgName"));
        outAppAlert = jo.getBooleanValue("outAppAlert");
        downloadUrl = jo.getString("downloadUrl");
        successMessage = jo.getString("successMessage");

        // The value under "actionUrl" wins. The "acionUrl" key is read only when the first one is
        // null or blank.
        String acionUrl = jo.getString("actionUrl");
        if (TextUtils2.isEmpty(acionUrl)) {
            acionUrl = jo.getString("acionUrl");
        }
        setActionUrl(acionUrl);
        JSONArray ja = jo.getJSONArray("imageUrls");
        if (ja != null && ja.size() > 0) {
            imageUrls = ja.toJavaList(String.class);
        }
    }
}
