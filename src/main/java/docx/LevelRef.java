/*
 * Immutable link from one numbering level's state to its NumberingLevels group, plus a text. The
 * getters read the level index, style and format from the LevelState and the numId from the group.
 */
package docx;

/**
 * Reference to a level format option.
 */
public class LevelRef {
    private final NumberingLevels levels;
    private final LevelState level;
    private final String text;

    LevelRef( NumberingLevels levels, LevelState level, String text ) {
        this.levels = levels;
        this.level = level;
        this.text = text;
    }

    //// getters

    public int getLevelIndex() {
        return this.level.index;
    }

    public int getNumId() {
        return this.levels.numId;
    }

    public Style2 getStyle() {
        return this.level.getNumbering();
    }

    public CellFormat getFormat() {
        return this.level.getFormat();
    }

    public String getText() {
        return this.text;
    }
}
