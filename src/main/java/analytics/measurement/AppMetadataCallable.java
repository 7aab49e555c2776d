/*
 * Builds a T6_2 labelled "internal.appMetadata" around an F1_2 for the stored service and app id,
 * and waits until call runs to do so.
 */
package analytics.measurement;

import com.google.android.gms.internal.measurement.T6_2;
import com.google.android.gms.measurement.internal.F1_2;
import com.google.android.gms.measurement.internal.L1_2;

import java.util.concurrent.Callable;

public final class AppMetadataCallable implements Callable {
    public final L1_2 service;
    public final String appId;

    public AppMetadataCallable(L1_2 service, String appId) {
        this.service = service;
        this.appId = appId;
    }

    @Override
    public final Object call() {
        // Every call builds new objects, and nothing is cached between calls.
        return new T6_2("internal.appMetadata", new F1_2(service, appId));
    }
}
