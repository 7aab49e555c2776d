// Stand-in for Play services' Task (obfuscated here as tasks.DetectionResult), as returned by the
// in-app update check. It holds a result or a failure and calls the listeners with it, at once
// when it is already complete.
package tasks;

import java.util.ArrayList;
import java.util.List;

public class DetectionResult<T> {
    private boolean complete;
    private T result;
    private Exception failure;
    private final List<ResultListener<T>> successListeners = new ArrayList<>();
    private final List<FailureListener> failureListeners = new ArrayList<>();

    public static <T> DetectionResult<T> forResult(T result) {
        DetectionResult<T> task = new DetectionResult<>();
        task.setResult(result);
        return task;
    }

    public synchronized void setResult(T value) {
        complete = true;
        result = value;
        for (ResultListener<T> l : successListeners) {
            l.onSuccess(value);
        }
    }

    public synchronized DetectionResult<T> addOnSuccess(ResultListener<T> listener) {
        successListeners.add(listener);
        if (complete && failure == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public DetectionResult<T> addOnSuccessListener(SuccessListener<T> listener) {
        return addOnSuccess(listener::onSuccess);
    }

    public synchronized DetectionResult<T> addOnFailure(FailureListener listener) {
        failureListeners.add(listener);
        if (complete && failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }

    public DetectionResult<T> addOnFailureListener(FailureListener listener) {
        return addOnFailure(listener);
    }
}
