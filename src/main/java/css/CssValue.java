package css;

/** A CSS property value; toString gives its CSS text. */
public interface CssValue {
}
