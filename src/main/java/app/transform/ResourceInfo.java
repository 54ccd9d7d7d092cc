/*
 * Parcelable record with final fields: key, URI, optional title, a list of ResourceItem entries,
 * two byte arrays and an extra string. The only constructor reads from a Parcel. writeToParcel
 * emits the fields in exactly the order the constructor reads them, so the two must change
 * together. equals and hashCode use the same seven fields and compare arrays by content.
 */
package app.transform;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import resource.ResourceItem;

import common.Preconditions;

public final class ResourceInfo implements Parcelable {
    public static final Creator<ResourceInfo> CREATOR = new Creator<ResourceInfo>() {
        @Override
        public ResourceInfo createFromParcel(Parcel parcel) {
            return new ResourceInfo(parcel);
        }

        @Override
        public ResourceInfo[] newArray(int i) {
            return new ResourceInfo[i];
        }
    };
    public final byte[] data;
    public final String extra;

    /**
     * Raw list of ResourceItem, wrapped as unmodifiable when read from a parcel.
     */
    public final List items;
    public final byte[] hash;
    public final String key;
    public final Uri uri;
    public final String title;

    ResourceInfo(Parcel parcel) {
        // Key, uri and hash go through Preconditions.checkNotNull, while title, data and extra may
        // be null; equals and hashCode handle those nulls.
        this.key = (String) Preconditions.checkNotNull(parcel.readString());
        this.uri = Uri.parse((String) Preconditions.checkNotNull(parcel.readString()));
        this.title = parcel.readString();
        int readInt = parcel.readInt();
        // The count written before the items sizes the list; for example, a count of 2 reads
        // exactly two parcelables with ResourceItem's class loader before the data bytes.
        ArrayList arrayList = new ArrayList(readInt);
        for (int i = 0; i < readInt; i++) {
            arrayList.add((ResourceItem) parcel.readParcelable(ResourceItem.class.getClassLoader()));
        }
        this.items = Collections.unmodifiableList(arrayList);
        this.data = parcel.createByteArray();
        this.extra = parcel.readString();
        this.hash = (byte[]) Preconditions.checkNotNull(parcel.createByteArray());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResourceInfo)) {
            return false;
        }
        ResourceInfo resourceInfo = (ResourceInfo) obj;
        return this.key.equals(resourceInfo.key) && this.uri.equals(resourceInfo.uri) && Preconditions.equal(this.title, resourceInfo.title) && this.items.equals(resourceInfo.items) && Arrays.equals(this.data, resourceInfo.data) && Preconditions.equal(this.extra, resourceInfo.extra) && Arrays.equals(this.hash, resourceInfo.hash);
    }

    @Override
    public final int hashCode() {
        // 961 is 31 squared, so this is the usual multiply-by-31 chain starting from key; title
        // and extra add 0 when null.
        int hashCode = (((this.key.hashCode() * 961) + this.uri.hashCode()) * 31) + (this.title != null ? this.title.hashCode() : 0);
        int hashCode2 = (((((hashCode * 31) + this.items.hashCode()) * 31) + Arrays.hashCode(this.data)) * 31) + (this.extra != null ? this.extra.hashCode() : 0);
        return (hashCode2 * 31) + Arrays.hashCode(this.hash);
    }

    @Override
    public String toString() {
        // Prints title, a colon and key, giving "null:key" when title is null.
        return this.title + ":" + this.key;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.key);
        parcel.writeString(this.uri.toString());
        parcel.writeString(this.title);
        parcel.writeInt(this.items.size());
        for (int i2 = 0; i2 < this.items.size(); i2++) {
            // Each entry is cast to Parcelable, so every list item must be one; all are written
            // with flags 0.
            parcel.writeParcelable((Parcelable) this.items.get(i2), 0);
        }
        parcel.writeByteArray(this.data);
        parcel.writeString(this.extra);
        parcel.writeByteArray(this.hash);
    }
}
