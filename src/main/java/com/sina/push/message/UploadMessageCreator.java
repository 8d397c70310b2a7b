/*
 * Restores an UploadMessage by reading fields in the order writeToParcel wrote them: an int
 * length, that many bytes into a new array, then the logid string.
 */
package com.sina.push.message;

import android.os.Parcel;
import android.os.Parcelable;

final class UploadMessageCreator implements Parcelable.Creator {
    UploadMessageCreator() {
    }

    public final Object createFromParcel(Parcel parcel) {
        UploadMessage c2sMessage = new UploadMessage();

        int blockLength = parcel.readInt();
        byte[] block = new byte[blockLength];
        parcel.readByteArray(block);
        c2sMessage.block = block;

        // logid is read last; reading it before the block would misalign every value in the
        // parcel.
        c2sMessage.logid = parcel.readString();
        return c2sMessage;
    }

    public final Object[] newArray(int i) {
        return new UploadMessage[i];
    }
}
