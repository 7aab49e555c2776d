package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for Play services measurement's AppMetadata parcel (obfuscated u4_2): the app a call is made for. */
public final class u4_2 implements Parcelable {
    /**
     * Two untagged strings; Play services' AppMetadata tags fields by id and carries many more.
     */
    public static final Creator<u4_2> CREATOR = new Creator<u4_2>() {
        @Override
        public u4_2 createFromParcel(Parcel in) {
            return new u4_2(in.readString(), in.readString());
        }

        @Override
        public u4_2[] newArray(int size) {
            return new u4_2[size];
        }
    };

    public final String packageName;
    public final String appVersion;

    public u4_2(String packageName, String appVersion) {
        this.packageName = packageName;
        this.appVersion = appVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appVersion);
    }
}
