/*
 * Carries an opaque byte payload between Android processes as a Parcelable. writeToParcel writes
 * the length and then the bytes, and BusinessMessageCreator reads them back in that order.
 */
package com.sina.push.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class BusinessMessage implements Parcelable {

    public BusinessMessage() {

    }

    public BusinessMessage(byte[] data) {
        this.data = data;
    }

    public byte[] data;

    @Override
    public String toString() {
        return "BusinessMessage [data=" + Arrays.toString(data) + "]";
    }

    public static final Parcelable.Creator CREATOR = new BusinessMessageCreator();

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // The length goes first so the creator can size its array. A null data throws
        // NullPointerException here.
        parcel.writeInt(data.length);
        parcel.writeByteArray(data);
    }

}
