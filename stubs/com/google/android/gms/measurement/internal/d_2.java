package com.google.android.gms.measurement.internal;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Play services measurement's conditional user property parcel (obfuscated d_2): a
 * user property that becomes active when its triggering event is logged.
 */
public final class d_2 implements Parcelable {
    /**
     * Five untagged fields in order, unlike Play services' safe-parcel, which tags fields by id
     * and also holds timestamps, timeouts and triggered or expired events.
     */
    public static final Creator<d_2> CREATOR = new Creator<d_2>() {
        @Override
        public d_2 createFromParcel(Parcel in) {
            return new d_2(in.readString(), in.readString(), in.readTypedObject(l4_2.CREATOR),
                    in.readString(), in.readBoolean());
        }

        @Override
        public d_2[] newArray(int size) {
            return new d_2[size];
        }
    };

    public final String packageName;
    public final String origin;
    public final l4_2 property;
    public final String triggerEventName;
    public final boolean active;

    public d_2(String packageName, String origin, l4_2 property, String triggerEventName, boolean active) {
        this.packageName = packageName;
        this.origin = origin;
        this.property = property;
        this.triggerEventName = triggerEventName;
        this.active = active;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(origin);
        dest.writeTypedObject(property, flags);
        dest.writeString(triggerEventName);
        dest.writeBoolean(active);
    }
}
