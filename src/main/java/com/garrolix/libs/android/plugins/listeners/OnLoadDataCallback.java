package com.garrolix.libs.android.plugins.listeners;

/**
 * Result of an asynchronous load: whether it succeeded and the loaded data, whose type depends
 * on the call (a String, a List, an Integer...; null when there is nothing to pass on).
 */
public interface OnLoadDataCallback {
    void onLoadData(boolean success, Object data);
}
