/*
 * Mutable pair of a sequence name and number.
 */
package fictionbook.model;

public class Sequence {
    private String name;
    private int number;

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    @Override
    public String toString() {
        // For example, name "Saga" with number 3 gives "Saga; number=3". An unset name prints as
        // null.
        return name + "; number=" + number;
    }
}
