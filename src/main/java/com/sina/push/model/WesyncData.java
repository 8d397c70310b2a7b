package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/** Wesync data the server sent down, handed to the app. */
public class WesyncData implements Parcelable {
    public byte[] data;

    public static final Parcelable.Creator CREATOR = new WesyncDataCreator();

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The creator must read this leading length int before it reads the array. A null data
        // field fails here.
        parcel.writeInt(data.length);
        parcel.writeByteArray(data);
    }
}
