// Stand-in for androidx.lifecycle.LifecycleRegistry (lifecycle-runtime, an AAR Maven can't put on
// a class path): the Lifecycle of an owner that reports its own events, as AppCompatActivity does.
package androidx.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final List<LifecycleEventObserver> observers = new CopyOnWriteArrayList<>();
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    /** Only event observers are kept (the kind LiveData registers). */
    @Override
    public void addObserver(LifecycleObserver observer) {
        if (observer instanceof LifecycleEventObserver) {
            observers.add((LifecycleEventObserver) observer);
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /** Moves to the event's state and tells every observer. */
    public void handleLifecycleEvent(Event event) {
        state = event.getTargetState();
        for (LifecycleEventObserver observer : observers) {
            observer.onStateChanged(owner, event);
        }
    }
}
