/*
 * Container node that carries a Style2 exposed through getNumbering.
 */
package docx;

public class NumberingRef extends Container {
    Style2 numbering;

    //// constructors

    public NumberingRef() {
    }

    //// getters

    public Style2 getNumbering() {
        return this.numbering;
    }
}
