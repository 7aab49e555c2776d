package docx;

/**
 *  A container with cell formatting.
 */
public class TableRef extends Container {
    /**
     * Container carrying cell formatting, returned by getFormat.
     */
    CellFormat format;

    //// getters

    public CellFormat getFormat() {
        return this.format;
    }
}
