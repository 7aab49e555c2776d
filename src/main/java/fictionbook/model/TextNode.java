package fictionbook.model;

public class TextNode extends InlineNode {
    private final String text;

    public TextNode(String text) {
        this.text = text;
    }

    /**
     * The held text doubles as the tag name that write emits.
     */
    @Override
    public String tagName() {
        return text;
    }
}
