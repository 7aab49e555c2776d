package androidx.lifecycle;

/** Stand-in for androidx.lifecycle's ViewModelProvider; holds the Factory interface. */
public class ViewModelProvider {
    /** Makes the view models a provider hands out. */
    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }
}
