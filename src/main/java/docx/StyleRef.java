/*
 * Container node that carries a Style property map set inside the package.
 */
package docx;

public class StyleRef extends Container {
    Style style;

    //// getters

    public Style getStyle() {
        return style;
    }
}
