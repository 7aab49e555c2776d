// Stand-in for androidx.lifecycle.Observer (lifecycle-livedata-core, an AAR).
package androidx.lifecycle;

/** Receives the values a LiveData is given. */
public interface Observer<T> {
    void onChanged(T value);
}
