/*
 * A request model that adds a join-group object, read from the same bundle after the base request
 * fields.
 */
package app.douyin;

import android.os.Bundle;

import com.bytedance.sdk.open.aweme.base.JoinGroupObject;

import sdkmodel.BaseRequest;

public class GroupJoinRequest extends BaseRequest {
    public JoinGroupObject joinGroup;

    public GroupJoinRequest(Bundle bundle) {
        super(bundle);
        fromBundle(bundle);

    }

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        this.joinGroup = JoinGroupObject.unserialize(bundle);
    }
}
