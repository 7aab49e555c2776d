/*
 * Node for a paragraph, written with the fixed tag p. It reports that it contains text and returns
 * the source location it was built with.
 */
package fictionbook.model;

import xmlwriter.SourceLocation;

/**
 * This class represents The FictionBook paragraph tag &lt;p&gt;.
 */
public class Paragraph extends FictionBookNode {
    private final SourceLocation location;

    public Paragraph(SourceLocation location) {
        this.location = location;
    }

    @Override
    public boolean containsText() {
        return true;
    }

    @Override
    public String tagName() {
        return "p";
    }

    @Override
    public SourceLocation getLocation() {
        return location;
    }


}
