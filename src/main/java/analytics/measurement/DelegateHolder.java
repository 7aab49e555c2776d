/*
 * Wraps one delegate in a final public field so it can be passed as a single holder.
 */
package analytics.measurement;

import com.google.android.gms.measurement.internal.R1_2;

public final class DelegateHolder {

    /** The underlying delegate */
    public final R1_2 delegate;

    public DelegateHolder(R1_2 delegate) {
        this.delegate = delegate;
    }
}
