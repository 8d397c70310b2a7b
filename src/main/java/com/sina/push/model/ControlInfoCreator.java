/*
 * Recreates a ControlInfo from a Parcel by reading two ints, type and then value. The parcel must
 * hold them in that order.
 */
package com.sina.push.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ControlInfoCreator implements Parcelable.Creator {
    ControlInfoCreator() {
    }

    public final Object createFromParcel(Parcel parcel) {
        ControlInfo controlInfo = new ControlInfo();
        controlInfo.type = parcel.readInt();
        controlInfo.value = parcel.readInt();
        return controlInfo;
    }

    public final Object[] newArray(int i) {
        return new ControlInfo[i];
    }
}
