/*
 * Holds a node whose tag name, source location, text and start and end offsets are fixed at
 * construction. It reports that it contains text and overrides tagName and getLocation with the
 * stored values.
 */
package fictionbook.model;

import xmlwriter.SourceLocation;

/**
 * An element with a given tag name, source location, text and a start and end offset.
 */
public class AnnotatedElement extends FictionBookNode {
    private final String tagName;
    private final SourceLocation location;
    /**
     * The offsets are stored as given; nothing here checks that start is at most end or relates
     * them to the text's length.
     */
    private final int startOffset;
    private final int endOffset;
    private final String text;

    /**
     * Note the parameter order: the text comes before the two offsets, unlike the field order.
     */
    public AnnotatedElement(String tagName, SourceLocation location, String text, int startOffset, int endOffset) {
        this.tagName = tagName;
        this.location = location;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.text = text;
    }

    @Override
    public boolean containsText() {
        return true;
    }

    @Override
    public String tagName() {
        return tagName;
    }

    @Override
    public SourceLocation getLocation() {
        return location;
    }

    public String getText() {
        return text;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }
}
