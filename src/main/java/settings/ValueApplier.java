package settings;

/**
 * Receives the value chosen in a ListDialogBuilder (the item string) or a SliderDialogBuilder (an
 * Integer).
 */
@FunctionalInterface
public interface ValueApplier {
    void apply(Object value);
}
