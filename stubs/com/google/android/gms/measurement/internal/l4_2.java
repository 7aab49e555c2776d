package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for Play services measurement's UserAttributeParcel (obfuscated l4_2): one user property. */
public final class l4_2 implements Parcelable {
    /**
     * Only a string value here; Play services' parcel tags fields by id and may hold a long or
     * double instead.
     */
    public static final Creator<l4_2> CREATOR = new Creator<l4_2>() {
        @Override
        public l4_2 createFromParcel(Parcel in) {
            return new l4_2(in.readString(), in.readString(), in.readString(), in.readLong());
        }

        @Override
        public l4_2[] newArray(int size) {
            return new l4_2[size];
        }
    };

    public final String name;
    public final String value;
    public final String origin;
    public final long setTimestampMillis;

    public l4_2(String name, String value, String origin, long setTimestampMillis) {
        this.name = name;
        this.value = value;
        this.origin = origin;
        this.setTimestampMillis = setTimestampMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(origin);
        dest.writeLong(setTimestampMillis);
    }
}
