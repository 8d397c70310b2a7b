/*
 * A Parcelable result of an action, made of the action name, extra text, result code and reason.
 * They are written in that order so ActionResultCreator can read them back field by field.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ActionResult implements Parcelable {

    public String action;
    /**
     * extra and reason are package-private, so only code in this package, such as the creator, can
     * set them.
     */
    String extra;
    public int resultCode;
    String reason;

    @Override
    public String toString() {
        return "ActionResult: [" + "aciton=" + action + ", extra=" + extra
                + ", resultCode=" + resultCode + ", reason=" + reason + "]";
    }

    public static final Parcelable.Creator CREATOR = new ActionResultCreator();

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(action);
        parcel.writeString(extra);
        parcel.writeInt(resultCode);
        parcel.writeString(reason);
    }

}
