/*
 * Rebuilds a BusinessMessage from a Parcel: it reads the int length written first, allocates an
 * array of that size and fills it with readByteArray.
 */
package com.sina.push.message;

import android.os.Parcel;
import android.os.Parcelable;

final class BusinessMessageCreator implements Parcelable.Creator {
	BusinessMessageCreator() {
	}

	public final Object createFromParcel(Parcel parcel) {
        BusinessMessage c2sMessage = new BusinessMessage();
        int dataLength = parcel.readInt();
        // readByteArray needs an array whose size matches the stored length, so the array is
        // allocated from that prefix.
        byte[] data = new byte[dataLength];
        parcel.readByteArray(data);
        c2sMessage.data = data;
		return c2sMessage;
	}

	public final Object[] newArray(int i) {
		return new BusinessMessage[i];
	}
}
