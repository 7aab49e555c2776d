/*
 * Holds an identifier and writes it back unchanged as its CSS text.
 */
package css;

/** A bare identifier, e.g. serif. */
public class IdentValue implements CssValue {
    public final String value;

    public IdentValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
