package com.google.android.gms.internal.measurement;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the Play services parcel helper (obfuscated S_2) that Binder stubs read with. */
public final class S_2 {
    private S_2() {
    }

    /** Reads a typed object written with a presence flag (0 = null) ahead of it. */
    public static Object a(Parcel in, Parcelable.Creator<?> creator) {
        return in.readInt() == 0 ? null : creator.createFromParcel(in);
    }

    /** Fails when the caller wrote more than was read. */
    public static void c(Parcel in) {
        in.enforceNoDataAvail();
    }

    public static boolean g(Parcel in) {
        return in.readInt() != 0;
    }
}
