package com.google.android.gms.measurement.internal;

/** Stand-in for Play services measurement's delegate type (obfuscated R1_2) that DelegateHolder keeps; no caller calls it. */
public interface R1_2 {
}
