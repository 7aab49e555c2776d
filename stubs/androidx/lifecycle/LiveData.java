package androidx.lifecycle;

/** Stand-in for androidx.lifecycle's LiveData: a value holder read on the main thread. */
public abstract class LiveData<T> {
    private volatile T value;

    public T getValue() {
        return value;
    }

    protected void setValue(T value) {
        this.value = value;
    }
}
