/*
 * Mutable settings for one numbering level, defaulting to start 1, index 0, numId -1, left
 * alignment and decimal format; NumberingLevels copies these and attaches a formatter lazily.
 */
package docx;

/**
 * State of one numbering level.
 */
class LevelState {
    int start = 1;
    int index;
    int numId;
    String text;
    String alignment;
    String numFormat;
    Style2 numbering;
    CellFormat format;
    LevelFormatter formatter;

    //// constructors

    public LevelState() {
        this.index = 0;
        this.numId = -1;
        this.text = "";
        this.alignment = "left";
        this.numFormat = "decimal";
    }

    /**
     * Copies every field except formatter, so a copied level gets its own formatter when
     * NumberingLevels first needs one; numbering and format stay shared by reference.
     */
    LevelState copy() {
        LevelState result = new LevelState();
        result.start = this.start;
        result.index = this.index;
        result.numId = this.numId;
        result.text = this.text;
        result.alignment = this.alignment;
        result.numFormat = this.numFormat;
        result.numbering = this.numbering;
        result.format = this.format;
        return result;
    }

    //// getters

    public Style2 getNumbering() {
        return this.numbering;
    }

    public CellFormat getFormat() {
        return this.format;
    }
}
