/*
 * A response model whose fields are filled from the given bundle.
 */
package app.douyin;

import android.os.Bundle;

import sdkmodel.BaseResponse;

public class GroupJoinResponse extends BaseResponse {
    public GroupJoinResponse(Bundle bundle) {
        fromBundle(bundle);
    }
}
