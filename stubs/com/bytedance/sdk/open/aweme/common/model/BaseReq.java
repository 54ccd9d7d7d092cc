/*
 * Stand-in for the Douyin open SDK's BaseReq (the SDK is not served to this build).
 */
package com.bytedance.sdk.open.aweme.common.model;

public abstract class BaseReq {
    public abstract int getType();
}
