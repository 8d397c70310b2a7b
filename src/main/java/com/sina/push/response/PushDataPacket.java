package com.sina.push.response;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.sina.push.parse.PushDataParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed push: its json, message id, app id, display part and acts. Parcelled as its id and json,
 * parsed again on the other side.
 */
public final class PushDataPacket implements Parcelable {
    public String json;
    public String msgId;
    public int appId;
    public MPS mps;
    public List acts = new ArrayList();
    public Bundle extras = new Bundle();

    public void setMps(MPS mps) {
        this.mps = mps;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Only the id and json cross the parcel. mps, acts and extras are rebuilt by parsing, so
     * extras set here are not carried.
     */
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(msgId);
        parcel.writeString(json);
    }

    public static final Parcelable.Creator<PushDataPacket> CREATOR = new Parcelable.Creator<PushDataPacket>() {
        public PushDataPacket createFromParcel(Parcel parcel) {
            // Reads in the order written: id, then json.
            return PushDataParser.parse(parcel.readString(), parcel.readString());
        }

        public PushDataPacket[] newArray(int size) {
            return new PushDataPacket[size];
        }
    };
}
