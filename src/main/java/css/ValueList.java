/*
 * Joins several CSS values into one value, as in a font-family list.
 */
package css;

/** Values written one after another with the separator between them. */
public class ValueList implements CssValue {
    public final char separator;
    public final CssValue[] values;

    public ValueList(char separator, CssValue[] values) {
        this.separator = separator;
        this.values = values;
    }

    @Override
    public String toString() {
        // Only the separator goes between items, with no space; ',' with serif and "Noto Sans"
        // gives serif,"Noto Sans", and an empty array gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
