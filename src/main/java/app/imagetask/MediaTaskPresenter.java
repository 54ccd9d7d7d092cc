/*
 * Lists and deletes the signed-in user's remote media tasks through two JSON endpoints and reports
 * back to the view. Both calls stop early with onLoginRequired when no user is present. Otherwise
 * they build a throwaway networking presenter for device info and headers, show loading and then
 * post. A non-zero status takes the same path as a transport error, so each request ends in
 * onError or a success update, with hideLoading on each.
 */
package app.imagetask;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.PCApp;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.MediaTask;
import net.renrofen.JsonApiCallback;
import processor.MediaTaskProcessor;
import app.util.TextUtils2;
import views.MediaTaskView;

public class MediaTaskPresenter extends BasePresenter implements MediaTaskProcessor {

    private MediaTaskView mediaTaskView;

    public MediaTaskPresenter(PCApp _app, MediaTaskView view) {
        super(_app, view);
        this.mediaTaskView = view;
    }

    @Override
    public void loadTasks(int pageIndex) {
        if (application.isUserMissing()) {
            mediaTaskView.onLoginRequired();
            return;
        }

        String url = application.getApiUrl() + "/api/mediatask/list";

        // With a null view this instance is used here only for buildDeviceInfo and buildHeaders.
        net.renrofen.BasePresenter basePresenter = new net.renrofen.BasePresenter(application, null);

        Map<String, Object> reqBody = new HashMap<>();
        reqBody.put("deviceInfo", basePresenter.buildDeviceInfo());
        reqBody.put("accountId", application.getUser().getId());
        // pageIndex is sent unchanged; the page number shown comes back in the server's number
        // field.
        reqBody.put("pageIndex", pageIndex);

        Map<String, String> headers = basePresenter.buildHeaders();

        // Loading is shown only after the login check passes, so the early return needs no
        // hideLoading.
        mediaTaskView.showLoading(2131887063);

        HttpUtils.postJson(url, headers, reqBody, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                int ret = obj.getIntValue("status");
                if (ret == 0) {
                    JSONObject data = obj.getJSONObject("data");
                    // Reads a paged response: number, last and the content array, each element
                    // becoming one MediaTask in server order.
                    int pageNumber = data.getIntValue("number");
                    boolean isLastPage = data.getBooleanValue("last");
                    JSONArray tasksJa = data.getJSONArray("content");
                    List<MediaTask> tasks = new ArrayList<>();
                    for (int i = 0; i < tasksJa.size(); i++) {
                        JSONObject taskJo = tasksJa.getJSONObject(i);
                        MediaTask item = new MediaTask(taskJo);
                        tasks.add(item);
                    }
                    mediaTaskView.showPage(pageNumber, isLastPage, tasks);
                    mediaTaskView.hideLoading();
                } else {
                    String msg = obj.getString("msg");
                    // Sends the server's msg into onError so it appears in the dialog, unless the
                    // status is 100003.
                    onError(ret, msg, null);
                }
                mediaTaskView.hideLoading();
            }

            @Override
            public void onError(int code, String msg, JSONObject obj) {
                mediaTaskView.hideLoading();

                // Status 100003, whether from the server's status field or from the transport,
                // goes to onSessionExpired with no dialog.
                if (code == 100003) {
                    mediaTaskView.onSessionExpired();
                    return;
                }

                String warnMsg = application.getString(2131887768);
                if (TextUtils2.isNotEmpty(msg)) {
                    // Appends the server text in parentheses, so a msg of "busy" gives the base
                    // string followed by (busy); an empty or null msg leaves the base string
                    // alone.
                    warnMsg = warnMsg + "(" + msg + ")";
                }
                mediaTaskView.showMessageDialog(application.getString(2131886198), warnMsg, application.getString(2131887580));
            }
        });
    }

    @Override
    public void deleteTask(Long taskId) {
        if (application.isUserMissing()) {
            mediaTaskView.onLoginRequired();
            return;
        }

        String url = application.getApiUrl() + "/api/mediatask/delete";

        net.renrofen.BasePresenter basePresenter = new net.renrofen.BasePresenter(application, null);

        Map<String, Object> reqBody = new HashMap<>();
        reqBody.put("deviceInfo", basePresenter.buildDeviceInfo());
        reqBody.put("accountId", application.getUser().getId());
        reqBody.put("taskId", taskId);

        Map<String, String> headers = basePresenter.buildHeaders();

        mediaTaskView.showLoading(2131887839);

        HttpUtils.postJson(url, headers, reqBody, new JsonApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject obj) {
                int ret = obj.getIntValue("status");
                if (ret == 0) {
                    // The view is told about the id this call was given, not one read from the
                    // response.
                    mediaTaskView.onTaskDeleted(taskId);
                } else {
                    String msg = obj.getString("msg");
                    onError(ret, msg, null);
                }
                mediaTaskView.hideLoading();
            }

            @Override
            public void onError(int code, String msg, JSONObject obj) {
                mediaTaskView.hideLoading();

                // Unlike loadTasks, no status code gets special handling here, including 100003.
                String warnMsg = application.getString(2131886178);
                if (TextUtils2.isNotEmpty(msg)) {
                    warnMsg = warnMsg + "(" + msg + ")";
                }
                mediaTaskView.showMessageDialog(application.getString(2131886198), warnMsg, application.getString(2131887580));
            }
        });
    }

}
