/*
 * Container node that points to a Numbering property map.
 */
package docx;

public class NumRef extends Container {
    Numbering numbering;

    //// getters

    public Numbering getNumbering() {
        return numbering;
    }
}
