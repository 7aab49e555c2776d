package com.velvara.evoicereader.verbaliser;

import android.os.Binder;

/** What a component bound to the narration service holds: the service itself. */
public class VerbaliserBinder extends Binder {
    private final VerbaliserBase service;

    public VerbaliserBinder(VerbaliserBase service) {
        this.service = service;
    }

    public VerbaliserBase getService() {
        return service;
    }
}
