/*
 * Parcelable name/value share record whose state lives entirely in BaseShareInfo. CREATOR rebuilds
 * instances through the package-private parcel constructor, which passes the parcel to the base
 * class.
 */
package app.share;

import android.os.Parcel;
import android.os.Parcelable;

import metadata.BaseShareInfo;

public final class ShareInfo extends BaseShareInfo {
    public static final Creator<ShareInfo> CREATOR = new Creator<ShareInfo>() {
        @Override
        public ShareInfo createFromParcel(Parcel parcel) {
            return new ShareInfo(parcel);
        }

        @Override
        public ShareInfo[] newArray(int i) {
            return new ShareInfo[i];
        }
    };

    public ShareInfo(String name, String value) {
        super(name, value);
    }

    ShareInfo(Parcel parcel) {
        super(parcel);
    }
}
