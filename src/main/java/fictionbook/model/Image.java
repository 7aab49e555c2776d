package fictionbook.model;

/**
 * This object represents the FictionBook tag &lt;image&gt;.
 */
public class Image extends FictionBookNode {
    private final String href;
    private final String binaryId;
    private final String alt;

    /**
     * All three values are stored as given, nulls included; none is checked or derived from
     * another, and none changes later.
     */
    public Image(String href, String binaryId, String alt) {
        this.href = href;
        this.binaryId = binaryId;
        this.alt = alt;
    }

    /**
     * Returns the element name.
     *
     * @return The element name.
     */
    @Override
    public String tagName() {
        return "image";
    }

    public String getBinaryId() {
        return binaryId;
    }

    public String getHref() {
        return href;
    }

    public String getAlt() {
        return alt;
    }
}
