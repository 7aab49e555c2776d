package com.google.android.gms.measurement.internal;

/**
 * Stand-in for Play services measurement's service implementation (obfuscated L1_2), as far as
 * the callables built on it reach: the app metadata it holds for an app id.
 */
public interface L1_2 {
    u4_2 getAppMetadata(String appId);
}
