package fictionbook.model;

/**
 * The anchor node &lt;a&gt;.
 */
public class Hyperlink extends InlineNode {
    /**
     * The destination for the link.
     */
    private final String href;

    /**
     * Creates new {@code Hyperlink} from the destination.
     *
     * @param destination The link destination.
     */
    public Hyperlink(String destination) {
        // The destination is stored as given, null included, and cannot change after construction.
        this.href = destination;
    }

    @Override
    public String tagName() {
        return "a";
    }

    /**
     * Returns the destination.
     *
     * @return The destination.
     */
    public String getHref() {
        return href;
    }
}
