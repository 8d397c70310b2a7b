/*
 * Reads an ActionResult from a Parcel in the exact order writeToParcel used: string, string, int,
 * string. Reordering either side shifts every later field.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ActionResultCreator implements Parcelable.Creator {
	ActionResultCreator() {
	}

	public final Object createFromParcel(Parcel parcel) {
		ActionResult result = new ActionResult();
		result.action = parcel.readString();
		result.extra = parcel.readString();
		result.resultCode = parcel.readInt();
		result.reason = parcel.readString();

		return result;
	}

	public final Object[] newArray(int i) {
		return new ActionResult[i];
	}
}
