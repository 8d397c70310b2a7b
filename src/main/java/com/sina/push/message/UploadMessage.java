/*
 * A Parcelable pair of a byte block and a log id. writeToParcel writes the block length, the block
 * bytes and then logid, which is the order UploadMessageCreator reads them back in.
 */
package com.sina.push.message;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class UploadMessage implements Parcelable {

    public UploadMessage() {

    }

    public UploadMessage(byte[] block, String logid) {
        this.block = block;
        this.logid = logid;
    }

    public byte[] block;

    public String logid;

    @Override
    public String toString() {
        return "UploadMessage [" +
                " block=" + Arrays.toString(block) +
                ", logid=" + logid;
    }

    public static final Parcelable.Creator CREATOR = new UploadMessageCreator();

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // block must not be null, because its length is read first.
        parcel.writeInt(block.length);
        parcel.writeByteArray(block);
        parcel.writeString(logid);
    }
}
