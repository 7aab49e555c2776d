// Stand-in for androidx.lifecycle.LiveData (lifecycle-livedata-core, an AAR): a value holder read
// and set on the main thread. Observers hear each new value while their owner is started or
// resumed, get the latest one missed when it starts again, and are dropped when it is destroyed.
package androidx.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LiveData<T> {
    private volatile T value;
    private int version;
    private final List<Binding> bindings = new CopyOnWriteArrayList<>();

    public T getValue() {
        return value;
    }

    protected void setValue(T value) {
        this.value = value;
        version++;
        for (Binding binding : bindings) {
            binding.deliver();
        }
    }

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        Binding binding = new Binding(owner, observer);
        bindings.add(binding);
        owner.getLifecycle().addObserver(binding);
        binding.deliver();
    }

    private final class Binding implements LifecycleEventObserver {
        final LifecycleOwner owner;
        final Observer<? super T> observer;
        /** The values made before the observer came are not its own. */
        int seen = version;

        Binding(LifecycleOwner owner, Observer<? super T> observer) {
            this.owner = owner;
            this.observer = observer;
        }

        void deliver() {
            if (seen != version && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                seen = version;
                observer.onChanged(value);
            }
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (source.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
                bindings.remove(this);
                source.getLifecycle().removeObserver(this);
            } else {
                deliver();
            }
        }
    }
}
