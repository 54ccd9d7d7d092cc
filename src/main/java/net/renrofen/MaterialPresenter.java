/*
 * Requests the material list for a type and reports which materials were hit. Both are JSON posts
 * that carry the shared headers and device info. A successful list response becomes
 * MaterialSubtype entries, headed by a local "all" entry with id 0, plus MaterialItem objects,
 * which are handed to onMaterials. A non-zero status or a transport failure goes to onError.
 */
package net.renrofen;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garrolix.libs.android.plugins.R;
import com.garrolix.libs.android.plugins.utils.HttpUtils;

import app.plugin.PluginApplication;
import app.util2.Logger;

import material.MaterialItem;
import material.MaterialSubtype;

import ui.MaterialListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 素材列表
 */
public class MaterialPresenter extends BasePresenter implements MaterialApi {

    private static final Logger logger = Logger.forClass(MaterialPresenter.class);
    /**
     * Holds the same object that was passed to BasePresenter, kept with its narrower type so
     * onMaterials can be called.
     */
    private MaterialListener view;

    public MaterialPresenter(PluginApplication application, MaterialListener view) {
        super(application, view);
        this.view = view;
    }

    @Override
    public void loadMaterials(int type) {
        String url = application.getApiUrl() + "/api/app/mediamaterial";
        Map data = new HashMap();
        data.put("deviceInfo", buildDeviceInfo());
        data.put("type", type);
        HttpUtils.postJson(url, buildHeaders(), data, new JsonApiCallback() {

            @Override
            public void onSuccess(JSONObject resultJson) {
                int status = resultJson.getIntValue("status");
                // A non-zero server status is passed on as the error code, along with the server's
                // msg.
                if (status != 0) {
                    view.onError(status, resultJson.getString("msg"));
                    return;
                }
                JSONObject dataJson = resultJson.getJSONObject("data");
                int type = dataJson.getIntValue("type");
                JSONArray subTypeJsonArray = dataJson.getJSONArray("subTypes");
                JSONArray materialJsonArray = dataJson.getJSONArray("materials");

                // 素材分类列表
                List<MaterialSubtype> subTypeList = new ArrayList<>();
                // The local "all" entry takes index 0, so server subtypes start at index 1. For
                // example, two server subtypes give a list of three.
                MaterialSubtype subtypeAll = new MaterialSubtype();
                subtypeAll.setId(0);
                subtypeAll.setName(application.getString(R.string.lib_common_qb));
                subTypeList.add(subtypeAll);
                for (int i = 0; i < subTypeJsonArray.size(); i++) {
                    JSONObject subTypeJson = subTypeJsonArray.getJSONObject(i);
                    MaterialSubtype subtype = new MaterialSubtype();
                    subtype.setId(subTypeJson.getIntValue("subType"));
                    subtype.setName(subTypeJson.getString("name"));
                    subTypeList.add(subtype);
                }

                // 素材列表
                List<MaterialItem> materialList = new ArrayList<>();
                for (int i = 0; i < materialJsonArray.size(); i++) {
                    JSONObject materialJson = materialJsonArray.getJSONObject(i);
                    // Each material is built directly from its JSON object.
                    MaterialItem item = new MaterialItem(materialJson);
                    materialList.add(item);
                }

                view.onMaterials(materialList, subTypeList);
            }

            // JsonApiCallback.onFailure forwards to this method, so transport failures reach
            // onError with the HTTP code, which is -1 when no answer came.
            @Override
            public void handleFailure(int httpCode, String msg, JSONObject resultJson) {
                view.onError(httpCode, msg);
            }
        });
    }

    @Override
    public void reportHits(Set ids) {
        String url = application.getApiUrl() + "/api/app/mediamaterial/hit";
        Map data = new HashMap();
        data.put("deviceInfo", buildDeviceInfo());
        // toArray into Long[] requires every id to be a Long. An element of any other type throws
        // ArrayStoreException here, before the request is sent.
        data.put("ids", ids.toArray(new Long[]{}));

        // Both hooks are empty: the result of the hit report is ignored and the view is never
        // told.
        HttpUtils.postJson(url, buildHeaders(), data, new JsonApiCallback() {
            @Override
            public void onSuccess(JSONObject resultJson) {
            }

            @Override
            public void handleFailure(int httpCode, String msg, JSONObject resultJson) {
            }
        });
    }

}
