/*
 * Rebuilds a WesyncData from a Parcel. An int length prefix sizes a new array, readByteArray fills
 * it, and the array becomes the data field.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

final class WesyncDataCreator implements Parcelable.Creator {
	WesyncDataCreator() {
	}

	public final Object createFromParcel(Parcel parcel) {
		WesyncData wesyncData = new WesyncData();
		byte[] bytes = new byte[parcel.readInt()];
		parcel.readByteArray(bytes);
		wesyncData.data = bytes;
		return wesyncData;
	}

	public final Object[] newArray(int i) {
		return new WesyncData[i];
	}
}
