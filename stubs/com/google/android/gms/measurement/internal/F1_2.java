package com.google.android.gms.measurement.internal;

import java.util.concurrent.Callable;

/** Stand-in for Play services measurement's app-metadata callable (obfuscated F1_2): asks the service for one app's metadata. */
public final class F1_2 implements Callable<u4_2> {
    private final L1_2 service;
    private final String appId;

    public F1_2(L1_2 service, String appId) {
        this.service = service;
        this.appId = appId;
    }

    @Override
    public u4_2 call() {
        return service.getAppMetadata(appId);
    }
}
