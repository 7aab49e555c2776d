package androidx.lifecycle;

/** Stand-in for androidx.lifecycle's ViewModel: the base of a screen's state holders. */
public abstract class ViewModel {
}
