/*
 * Block node written with the fixed tag v. It keeps the source location passed in and reports that
 * it contains text.
 */
package fictionbook.model;

import xmlwriter.SourceLocation;

/**
 * This class represents The FictionBook tag &lt;v&gt;.
 */
public class Verse extends BlockNode {

    public Verse(SourceLocation location) {
        super(location);
    }

    @Override
    public boolean containsText() {
        return true;
    }

    @Override
    public String tagName() {
        return "v";
    }

}
