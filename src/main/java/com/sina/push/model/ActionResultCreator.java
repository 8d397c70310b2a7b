package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ActionResultCreator implements Parcelable.Creator {
	ActionResultCreator() {
	}

	public final Object createFromParcel(Parcel parcel) {
		ActionResult command = new ActionResult();
		command.action = parcel.readString();
		command.extra = parcel.readString();
		command.resultCode = parcel.readInt();
		command.reason = parcel.readString();

		return command;
	}

	public final Object[] newArray(int i) {
		return new ActionResult[i];
	}
}
