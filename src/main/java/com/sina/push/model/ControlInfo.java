/*
 * Carries a server action's type and value across Android parcels; writeToParcel writes type then
 * value, so the creator must read them in that order.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A server action above 100, handed to the app. */
public class ControlInfo implements Parcelable {
    public int type;
    public int value;

    public static final Parcelable.Creator CREATOR = new ControlInfoCreator();

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(type);
        parcel.writeInt(value);
    }
}
