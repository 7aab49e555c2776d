package fictionbook.model;

import xmlwriter.NodeWriter;

public class TextNode extends InlineNode {
    private final String text;

    public TextNode(String text) {
        this.text = text;
        this.children = new Object[] { text };
    }

    /**
     * The held text doubles as the tag name; write puts it out as text, not as an element.
     */
    @Override
    public String tagName() {
        return text;
    }

    @Override
    public void write(NodeWriter writer) {
        writer.characters(text);
    }
}
