package androidx.lifecycle;

/** Stand-in for androidx.lifecycle's MutableLiveData: LiveData whose value callers set. */
public class MutableLiveData<T> extends LiveData<T> {
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
