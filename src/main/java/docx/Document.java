/*
 * Loads a document from a file by handing this instance to a DocxReader and running it, then
 * exposes the body, section, header, footer, body styles, sections and relationships through
 * getters. Styles and numbering definitions are kept in tables keyed by id, and NumberingResolver
 * reads both of them.
 */
package docx;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 *  Representation of a document.
 */
public class Document {
    final Vector sections = new Vector();
    final Hashtable stylesById = new Hashtable();
    final Hashtable numberingById = new Hashtable();
    Element section;
    Paragraph bodyStyles;
    Element footer;
    Paragraph body;
    Hashtable relationships;
    Element header;
    Element footnotes;

    /**
     * The reader gets this instance before read() runs, so whatever it fills in lands on this
     * object; any IOException from reading propagates out of the constructor.
     */
    public Document( File file ) throws IOException {
        DocxReader reader = new DocxReader( file );
        reader.document = this;
        reader.read();
    }

    //// getters

    public Paragraph getBody() {
        return this.body;
    }

    public Element getSection() {
        return this.section;
    }

    public Element getHeader() {
        return this.header;
    }

    public Element getFooter() {
        return this.footer;
    }

    public Paragraph getBodyStyles() {
        return this.bodyStyles;
    }

    /**
     * An id that is not in the table gives null; a stored value is cast to Element.
     */
    public Element getRelationship( String id ) {
        return (Element) this.relationships.get( id );
    }

    public Iterator getSections() {
        return this.sections.iterator();
    }

    //// constants

    private static final Hashtable colorMap = new Hashtable();
    static {
        colorMap.put( "jpeg", "image/jpeg" );
        colorMap.put( "wmf", "image/x-wmf" );
        colorMap.put( "png", "image/png" );
        colorMap.put( "gif", "image/gif" );
    }
}
