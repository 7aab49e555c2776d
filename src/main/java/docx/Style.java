/*
 * Property map that also links to a defining Element through def.
 */
package docx;

public class Style extends PropertyMap {
    Element def;

    //// getters

    public Element getDef() {
        return def;
    }
}
