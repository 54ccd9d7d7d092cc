/*
 * Shows a dialog where the user picks an ID-photo size template: category radio buttons sit above
 * a vertical list. Templates come from one JSON POST and are kept in two static lists that all
 * instances share, so a later dialog reuses them with no request. show() builds the category
 * buttons from that cache, or loads the templates first. refreshCategories checks the first
 * category, and filterTemplates gives the adapter the templates in that category. TemplateAdapter
 * handles a tapped row: it passes the chosen template to the callback from setLoadCallback and
 * closes the dialog.
 */
package app.dialog;

import android.view.LayoutInflater;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.imagetools.PCApp;
import com.garrolix.imagetools.R;
import com.garrolix.libs.android.plugins.listeners.OnLoadDataCallback;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import app.util2.Logger;

import callbacks.ListCallback;

import adapter.BaseRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.BaseDialog;

import net.renrofen.BasePresenter;
import net.renrofen.JsonApiCallback;

import com.garrolix.libs.android.plugins.activity.BasePluginActivity;

import model.CropResult;

public class IdPhotoTemplateDialog extends BaseDialog {

    private static final Logger logger = Logger.forClass(IdPhotoTemplateDialog.class);
    /**
     * Category names in the order they first appear in the response, with no duplicates. The list
     * is static, so it outlives any one dialog, and only a successful loadTemplates fills it.
     */
    private static final List<String> cachedCategories = new ArrayList<>();
    /**
     * Templates from the last successful load. If this list is not empty, show() makes no network
     * request.
     */
    private static final List<CropResult> cachedTemplates = new ArrayList<>();
    private PCApp app = null;
    private BasePluginActivity activity = null;
    private RadioGroup categoryGroup = null;
    private RecyclerView templateList = null;
    /**
     * The templates whose category equals selectedCategory. Each filter builds a new list and
     * points the adapter at it.
     */
    private List<CropResult> filteredTemplates = new ArrayList();
    private String selectedCategory = null;
    private BaseRecyclerAdapter adapter = null;
    /**
     * Gets (true, template) when a row is tapped and (false, null) when loading fails. It may be
     * null, and each use checks for that.
     */
    private OnLoadDataCallback loadCallback = null;

    public IdPhotoTemplateDialog(BasePluginActivity activity) {
        super(activity);
        this.activity = activity;
        this.app = (PCApp) activity.getApp();
        initViews();
    }

    /**
     * The accessor through which TemplateAdapter reaches the callback.
     */
    OnLoadDataCallback getLoadCallback() {
        return loadCallback;
    }

    /**
     * Passes the cached templates to callback, and posts to the templates endpoint only when the
     * cache is empty. The body carries device info and the headers come from a BasePresenter. The
     * loading indicator is hidden on success, on error status and on failure. On any error the
     * callback still gets cachedTemplates, which is left unchanged. callback may be null.
     */
    private static void loadTemplates(BasePluginActivity activity, ListCallback<CropResult> callback) {
        if (cachedTemplates.isEmpty()) {
            final String url = activity.getApp().getApiUrl() + "/api/image/idphoto/templates";
            BasePresenter basePresenter = new BasePresenter(activity.getApp(), null);
            Map<String, Object> params = new HashMap();
            params.put("deviceInfo", basePresenter.buildDeviceInfo());
            Map<String, String> headers = basePresenter.buildHeaders();
            activity.showLoading();
            HttpUtils.postJson(url, headers, params, new JsonApiCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) {
                    activity.hideLoading();
                    // Status 0 is success; any other status counts as an error, and its msg is
                    // logged.
                    int ret = data.getIntValue("status");
                    if (ret == 0) {
                        // Both lists are rebuilt together so the categories always match the
                        // templates.
                        cachedTemplates.clear();
                        cachedCategories.clear();

                        JSONArray templates = data.getJSONArray("data");
                        for (int i = 0; i < templates.size(); i++) {
                            JSONObject jo = templates.getJSONObject(i);
                            logger.d(jo.toString());

                            CropResult cropResult = new CropResult(jo);
                            cachedTemplates.add(cropResult);

                            // Categories keep the order of their first appearance: templates in
                            // categories A, B, A, C give [A, B, C].
                            if (!cachedCategories.contains(cropResult.getCategory())) {
                                cachedCategories.add(cropResult.getCategory());
                            }
                        }

                        if (callback != null) {
                            callback.onResult(true, cachedTemplates);
                        }
                    } else {
                        String msg = data.getString("msg");
                        logger.e(msg);

                        if (callback != null) {
                            callback.onResult(false, cachedTemplates);
                        }
                    }
                }

                @Override
                public void handleFailure(int code, String msg, JSONObject data) {
                    activity.hideLoading();

                    logger.e(msg);
                    if (callback != null) {
                        callback.onResult(false, cachedTemplates);
                    }
                }
            });
        } else if (callback != null) {
            callback.onResult(true, cachedTemplates);
        }
    }

    private void initViews() {
        this.setContentView(R.layout.layout_idphoto_template_dialog);

        categoryGroup = findView(R.id.rg_categories);
        templateList = findView(R.id.rv_templates);

        // The listener is attached here; refreshCategories detaches it while it rebuilds the
        // buttons.
        categoryGroup.setOnCheckedChangeListener(this::onCategoryChecked);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        templateList.setLayoutManager(layoutManager);
        templateList.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        adapter = new TemplateAdapter(this);
        adapter.registerLayout(0, R.layout.layout_idphoto_sample_item);
        // The adapter starts on the empty list; filterTemplates swaps in a new one later.
        adapter.setItems(filteredTemplates);
        templateList.setAdapter(adapter);
    }

    private void onCategoryChecked(RadioGroup group, int checkedId) {
        RadioButton radioButton = group.findViewById(checkedId);
        // The category is read back from the button's label after trimming.
        selectedCategory = radioButton.getText().toString().trim();
        filterTemplates();
    }

    private void filterTemplates() {
        // A null selectedCategory matches nothing, because equals is called on the template's
        // category.
        filteredTemplates = new ArrayList<>();
        for (CropResult cr : cachedTemplates) {
            if (cr.getCategory().equals(selectedCategory)) {
                filteredTemplates.add(cr);
            }
        }
        adapter.setItems(filteredTemplates);
        adapter.notifyDataSetChanged();
    }

    public static void showDialog(BasePluginActivity activity, OnLoadDataCallback callback) {
        IdPhotoTemplateDialog dialog = new IdPhotoTemplateDialog(activity);
        // The callback is set before show() so the failure path that show() starts can report
        // through it.
        dialog.setLoadCallback(callback);
        dialog.show();
    }

    private void refreshCategories() {
        // Old buttons are removed first so repeated refreshes do not stack duplicates. With no
        // categories the group stays empty.
        categoryGroup.removeAllViews();

        if (cachedCategories.isEmpty()) {
            return;
        }

        // The listener is detached while buttons are added, so checking the first button does not
        // call onCategoryChecked. selectedCategory is set directly here, and a single
        // filterTemplates call follows.
        categoryGroup.setOnCheckedChangeListener(null);
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        for (int i = 0; i < cachedCategories.size(); i++) {
            RadioButton rb = (RadioButton) layoutInflater.inflate(R.layout.layout_idphoto_template_category, categoryGroup, false);
            rb.setText(cachedCategories.get(i));
            // IDs are index + 1, so the third category gets id 3; onCategoryChecked finds the
            // button by this id.
            rb.setId(i + 1);
            categoryGroup.addView(rb);

            rb.setChecked(i == 0);
            if(i == 0) {
                selectedCategory = cachedCategories.get(i);
            }
        }
        categoryGroup.setOnCheckedChangeListener(this::onCategoryChecked);

        filterTemplates();
    }

    public void setLoadCallback(OnLoadDataCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void show() {
        if (cachedTemplates != null && cachedTemplates.size() > 0) {//已缓存
            activity.runOnUiThread(() -> {
                refreshCategories();
            });
        } else {
            // On success, categories are built on the UI thread and built again one second later
            // from a post on the list. On failure the user sees an error toast, the callback gets
            // (false, null), and the dialog is dismissed.
            loadTemplates(activity, (success, list) -> {
                if (success) {
                    //延迟1秒再刷新
                    templateList.postDelayed(() -> {
                        refreshCategories();
                    }, 1000);
                    activity.runOnUiThread(() -> {
                        refreshCategories();
                    });
                } else {
                    activity.showErrorToastRes(R.string.加载失败);
                    if (loadCallback != null) {
                        loadCallback.onLoadData(false, null);
                    }
                    IdPhotoTemplateDialog.this.dismiss();
                }
            });
        }
        // Reached in both branches, so the dialog is shown at once and its categories fill in
        // after loading.
        super.show();
    }
}
