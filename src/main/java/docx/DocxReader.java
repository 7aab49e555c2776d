/*
 * Parses a .docx zip in four SAX passes, each over one part and driven by a stack of
 * ElementHandlers. Relationships come first, because partOf finds the styles and numbering parts
 * through them; styles follow, and their basedOn links are resolved only after all styles are
 * read; then numbering definitions, then the body. A handler's childHandler picks the handler for
 * a child element (null skips that subtree), and childEnded hands the finished child back so its
 * node is added to the parent Container. Numbered paragraphs are counted as each paragraph ends,
 * so list labels follow body order.
 */
package docx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import parsing.RunBuilder;
import parsing.RunStarter;
import parsing.RunStarter.Properties;
import xml.ElementHandler;

/**
 * Reads a .docx (a zip of WordprocessingML parts) into a Document: the relationships of
 * word/document.xml, the styles, the numbering definitions, then the body. In the body a paragraph
 * (w:p) is a NumberingRef whose Style2 holds its properties (parent: its paragraph style; numbering:
 * its list label), a run is a StyleRef of TextNode, Tab and Break; tables are Table, Row and Cell.
 * Properties are kept under their element names with their w:val ("true" when there is none).
 */
class DocxReader implements ParagraphHandler.Lookup {
    /**
     * Namespace URIs for attribute lookups; elements themselves are matched by local name only.
     */
    private static final String W = RunStarter.W;
    private static final String R = RunStarter.R;

    /**
     * Must be set by the caller before read, which fills its relationships, styles, numbering,
     * sections and body.
     */
    Document document;
    private final File file;
    /**
     * The paragraph style marked w:default="1"; each paragraph read afterwards gets it as its
     * parent, and it stays null when no style carries the mark.
     */
    private Element defaultStyle;

    DocxReader( File file ) {
        this.file = file;
    }

    void read() throws IOException {
        // Closed in finally, so a failing pass still releases the zip.
        ZipFile zip = new ZipFile( this.file );
        try {
            // Filled first because partOf and resolve, used by the later passes, read it.
            this.document.relationships = new Hashtable();
            // The root handler receives the part's root element (Relationships); the handler it
            // returns sees that element's children and records each Relationship.
            this.parse( zip, "word/_rels/document.xml.rels", ( c, ns, name, a ) -> ( c2, ns2, name2, a2 ) -> {
                if ( name2.equals( "Relationship" ) )
                    this.relationship( a2 );
                return null;
            } );
            this.parse( zip, this.partOf( "styles", "word/styles.xml" ), ( c, ns, name, a ) -> this::style );
            // basedOn was stored as a placeholder Element whose name is the parent's styleId. For
            // example, a Heading1 based on Normal gets Normal's real Element here, and an unknown
            // id leaves next as null.
            for ( Iterator styles = this.document.stylesById.values().iterator(); styles.hasNext(); ) {
                Element style = (Element) styles.next();
                if ( style.next != null )
                    style.next = (Element) this.document.stylesById.get( style.next.name );
            }
            this.parse( zip, this.partOf( "numbering", "word/numbering.xml" ), ( c, ns, name, a ) -> new NumberingHandler() );
            // Only the body element's children are built into this Paragraph; everything else in
            // document.xml is skipped.
            this.document.body = new Paragraph();
            this.parse( zip, "word/document.xml", ( c, ns, name, a ) -> ( c2, ns2, name2, a2 ) ->
                    name2.equals( "body" ) ? new ContainerHandler( this.document.body ) : null );
        } finally {
            zip.close();
        }
    }

    /** Runs the part through the handler, with this reader as the handlers' context. */
    private void parse( ZipFile zip, String part, ElementHandler root ) throws IOException {
        // A missing part is skipped, so a file without styles or numbering still reads.
        ZipEntry entry = zip.getEntry( part );
        if ( entry == null )
            return;
        InputStream in = zip.getInputStream( entry );
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness gives handlers the local name and the namespace URI, which W and
            // R lookups depend on; the two features stop the parser from loading external
            // entities.
            factory.setNamespaceAware( true );
            factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            factory.newSAXParser().parse( in, new DefaultHandler() {
                // Mirrors the open elements: the root handler at index 0, then one entry for each
                // open element, null where no handler applies.
                final ArrayList<ElementHandler> stack = new ArrayList<ElementHandler>();
                {
                    this.stack.add( root );
                }

                private ElementHandler top() {
                    return this.stack.get( this.stack.size() - 1 );
                }

                public void startElement( String uri, String localName, String qName, Attributes attributes ) {
                    ElementHandler top = this.top();
                    // A null parent yields a null child, so an unhandled element's whole subtree
                    // is ignored without further checks.
                    this.stack.add( top == null ? null : top.childHandler( DocxReader.this, uri, localName, attributes ) );
                }

                public void endElement( String uri, String localName, String qName ) {
                    ElementHandler child = this.stack.remove( this.stack.size() - 1 );
                    ElementHandler top = this.top();
                    // Handlers that return themselves for wrapper elements (sdt, ins, Num) would
                    // otherwise receive their own end; with child == top the end passes silently.
                    if ( child != null && top != null && child != top )
                        top.childEnded( DocxReader.this, child );
                }

                public void characters( char[] ch, int start, int length ) {
                    ElementHandler top = this.top();
                    // Text goes only to the innermost open element's handler.
                    if ( top != null )
                        top.text( DocxReader.this, ch, start, length );
                }
            } );
        } catch ( ParserConfigurationException | SAXException e ) {
            // Parser errors become IOExceptions prefixed with the part name, e.g.
            // "word/styles.xml: …".
            throw new IOException( part + ": " + e.getMessage(), e );
        } finally {
            in.close();
        }
    }

    /** The target of the first relationship of the given type, else the usual part name. */
    private String partOf( String type, String otherwise ) {
        // Iteration follows the Hashtable's order, not the file's, so when several relationships
        // share a type, that order decides which target is used.
        for ( Iterator relations = this.document.relationships.values().iterator(); relations.hasNext(); ) {
            Element relation = (Element) relations.next();
            if ( type.equals( relation.type ) )
                return relation.name;
        }
        return otherwise;
    }

    /** A relationship becomes an Element: name = target (a zip entry name unless external), type = last part of its type URI. */
    private void relationship( Attributes a ) {
        // Internal targets are relative to word/ unless absolute: "media/image1.png" becomes
        // "word/media/image1.png" and "/word/styles.xml" becomes "word/styles.xml". External
        // targets stay as written.
        String target = a.getValue( "Target" );
        if ( !"External".equals( a.getValue( "TargetMode" ) ) )
            target = target.startsWith( "/" ) ? target.substring( 1 ) : "word/" + target;
        Element relation = new Element( target );
        String type = a.getValue( "Type" );
        // Only the last path segment is kept, so a type URI ending in "/styles" gives "styles",
        // which partOf compares against.
        relation.type = type.substring( type.lastIndexOf( '/' ) + 1 );
        this.document.relationships.put( a.getValue( "Id" ), relation );
        // The first header and first footer in file order are kept; for footnotes, a later
        // relationship replaces an earlier one.
        if ( relation.type.equals( "header" ) && this.document.header == null )
            this.document.header = relation;
        else if ( relation.type.equals( "footer" ) && this.document.footer == null )
            this.document.footer = relation;
        else if ( relation.type.equals( "footnotes" ) )
            this.document.footnotes = relation;
    }

    /**
     * Null for an id with no relationship.
     */
    public String resolve( String id ) {
        Element relation = (Element) this.document.relationships.get( id );
        return relation == null ? null : relation.name;
    }

    /** w:style: name, basedOn (kept in next, resolved once all styles are read), pPr and rPr. */
    private ElementHandler style( Object context, String namespace, String name, Attributes a ) {
        // Only w:style elements get a handler; the other children of w:styles are skipped.
        if ( !name.equals( "style" ) )
            return null;
        Element style = new Element();
        style.styleId = a.getValue( W, "styleId" );
        style.type = a.getValue( W, "type" );
        // A repeated styleId replaces the earlier style in the map.
        this.document.stylesById.put( style.styleId, style );
        if ( "1".equals( a.getValue( W, "default" ) ) && "paragraph".equals( style.type ) )
            this.defaultStyle = style;
        return new ElementHandler() {
            public ElementHandler childHandler( Object c, String ns, String child, Attributes a2 ) {
                // Most style children carry their value in w:val.
                String value = a2.getValue( W, "val" );
                if ( child.equals( "name" ) )
                    style.name = value;
                else if ( child.equals( "basedOn" ) )
                    style.next = new Element( value );
                else if ( child.equals( "pPr" ) || child.equals( "rPr" ) )
                    return new Properties( child, new HashMap<String, Object>() );
                return null;
            }

            public void childEnded( Object c, ElementHandler child ) {
                // Only pPr and rPr get handlers, so every ended child here is a Properties.
                Properties properties = (Properties) child;
                // pPr becomes the style's paragraph properties; rPr becomes a character Style
                // whose def points back to this style.
                if ( properties.name.equals( "pPr" ) ) {
                    style.paragraphStyle = new Style2();
                    DocxReader.this.paragraphProperties( style.paragraphStyle, properties.values );
                } else {
                    style.section = new Style();
                    style.section.def = style;
                    copy( style.section, properties.values );
                }
            }
        };
    }

    /**
     * Only String values are copied; nested property maps such as numPr are left for the code that
     * reads them by name.
     */
    private static void copy( PropertyMap target, Map<String, Object> values ) {
        for ( Map.Entry<String, Object> entry : values.entrySet() )
            if ( entry.getValue() instanceof String )
                target.put( entry.getKey(), entry.getValue() );
    }

    /**
     * Null for a missing key, a non-String value or a non-numeric string, since each of these
     * throws a RuntimeException.
     */
    private static Integer number( Map<String, Object> values, String key ) {
        try {
            return Integer.valueOf( (String) values.get( key ) );
        } catch ( RuntimeException e ) {
            return null;
        }
    }

    /** pPr into a Style2: pStyle picks the parent style, numPr (numId, ilvl) goes to properties2, a sectPr ends a section. */
    private void paragraphProperties( Style2 style, Map<String, Object> values ) {
        copy( style, values );
        Object numPr = values.get( "numPr" );
        // numId and ilvl are stored as Integers, and only when they parse as numbers.
        if ( numPr instanceof Map ) {
            style.properties2 = new Attributes2();
            Map<String, Object> num = (Map<String, Object>) numPr;
            for ( String key : new String[] { "numId", "ilvl" } )
                if ( number( num, key ) != null )
                    style.properties2.put( key, number( num, key ) );
        }
        // An unknown pStyle id leaves the parent null.
        if ( values.get( "pStyle" ) != null )
            style.parent = (Element) this.document.stylesById.get( values.get( "pStyle" ) );
        // A sectPr inside a paragraph's properties ends a section at that paragraph.
        if ( values.containsKey( "sectPr" ) )
            this.section( values.get( "sectPr" ) );
    }

    private void section( Object values ) {
        // The new section is appended to the list and becomes the current one.
        Element section = new Element( "section" );
        section.type = "section";
        section.section = new Style();
        section.section.def = section;
        if ( values instanceof Map )
            copy( section.section, (Map<String, Object>) values );
        this.document.sections.add( section );
        this.document.section = section;
    }

    /** The paragraph's list label, from its own or its styles' numPr: counts the level on and formats its text. */
    private void number( Style2 style ) {
        Attributes2 num = style.getProperties();
        // Without an Integer numId there is no list label.
        if ( num == null || !( num.get( "numId" ) instanceof Integer ) )
            return;
        NumberingLevels levels = (NumberingLevels) this.document.numberingById.get( num.get( "numId" ) );
        // A missing ilvl means the top level, 0.
        int index = num.get( "ilvl" ) instanceof Integer ? ( (Integer) num.get( "ilvl" ) ).intValue() : 0;
        // An unknown numId or level gives no label and advances no counter.
        LevelFormatter formatter = levels == null ? null : (LevelFormatter) levels.getLevel( index );
        if ( formatter == null )
            return;
        // Each numbered paragraph counts once, when its paragraph ends, so counting follows body
        // order.
        formatter.next();
        levels.updateLevels( index );
        LevelState level = (LevelState) levels.getLevels().get( new Integer( index ) );
        style.numbering = new LevelRef( levels, level, levels.formatText( level.text, index ) );
    }

    /** numbering.xml: abstract definitions (levels, numStyleLink), then w:num instances with their start overrides. */
    private final class NumberingHandler implements ElementHandler {
        /**
         * Keyed by the abstractNumId string; Num's abstractId is also a string, so the two keys
         * match.
         */
        final Hashtable abstracts = new Hashtable();

        public ElementHandler childHandler( Object c, String ns, String name, Attributes a ) {
            if ( name.equals( "abstractNum" ) ) {
                Abstract definition = new Abstract();
                this.abstracts.put( a.getValue( W, "abstractNumId" ), definition );
                return definition;
            }
            // Each w:num gets its own Num handler, which childEnded finishes against its
            // definition.
            return name.equals( "num" ) ? new Num( Integer.parseInt( a.getValue( W, "numId" ) ) ) : null;
        }

        public void childEnded( Object c, ElementHandler child ) {
            // An abstractNum must appear before the num that names it; otherwise this lookup gives
            // null and finish registers nothing.
            if ( child instanceof Num )
                ( (Num) child ).finish( (Abstract) this.abstracts.get( ( (Num) child ).abstractId ) );
        }
    }

    /** w:num: its definition and the levels whose start it overrides. */
    private final class Num implements ElementHandler {
        final int numId;
        /**
         * Level index (Integer) to start value.
         */
        final Hashtable overrides = new Hashtable();
        String abstractId;
        /**
         * The lvlOverride currently open; a startOverride inside it is filed under this level.
         */
        Integer level;

        Num( int numId ) {
            this.numId = numId;
        }

        public ElementHandler childHandler( Object c, String ns, String child, Attributes a ) {
            String value = a.getValue( W, "val" );
            if ( child.equals( "abstractNumId" ) )
                this.abstractId = value;
            else if ( child.equals( "lvlOverride" ) )
                this.level = Integer.valueOf( a.getValue( W, "ilvl" ) );
            else if ( child.equals( "startOverride" ) )
                this.overrides.put( this.level, Integer.valueOf( value ) );
            // Returning this lets nested elements such as startOverride reach the same handler.
            return this;
        }

        void finish( Abstract definition ) {
            if ( definition == null )
                return;
            NumberingLevels levels = definition.shared;
            // Example: nums 1 and 2 share one definition without overrides. Num 1 creates the
            // levels and stores them as shared; num 2 reuses that same object, so its paragraphs
            // continue num 1's count. A num with a startOverride always gets its own levels and
            // leaves shared unchanged.
            if ( levels == null || !this.overrides.isEmpty() ) {
                // Instances of one definition without overrides count on together, as in Word.
                levels = new NumberingLevels( DocxReader.this.document, this.numId );
                NumberingLevels.mergeLevels( levels.levels, definition.levels );
                levels.setResolver( definition.resolver );
                for ( Iterator keys = this.overrides.keySet().iterator(); keys.hasNext(); ) {
                    Object key = keys.next();
                    LevelState state = (LevelState) levels.levels.get( key );
                    // An override for a level the definition does not have is ignored.
                    if ( state != null )
                        state.start = ( (Integer) this.overrides.get( key ) ).intValue();
                }
                if ( this.overrides.isEmpty() )
                    definition.shared = levels;
            }
            // A shared instance is registered under each numId that uses it.
            DocxReader.this.document.numberingById.put( new Integer( this.numId ), levels );
        }
    }

    private static final class Abstract implements ElementHandler {
        final Hashtable levels = new Hashtable();
        final NumberingResolver resolver = new NumberingResolver();
        NumberingLevels shared;

        public ElementHandler childHandler( Object c, String ns, String name, Attributes a ) {
            if ( name.equals( "numStyleLink" ) )
                this.resolver.styleId = a.getValue( W, "val" );
            if ( !name.equals( "lvl" ) )
                return null;
            LevelState level = new LevelState();
            level.index = Integer.parseInt( a.getValue( W, "ilvl" ) );
            // numId holds the level after whose use this one starts again: by default the one above.
            level.numId = level.index - 1;
            this.levels.put( new Integer( level.index ), level );
            // lvlRestart's w:val is reduced by one, so w:val="1" gives 0, the index of the top
            // level; parseInt is applied to start, while the other values are kept as strings.
            return ( c2, ns2, child, a2 ) -> {
                String value = a2.getValue( W, "val" );
                if ( child.equals( "start" ) )
                    level.start = Integer.parseInt( value );
                else if ( child.equals( "numFmt" ) )
                    level.numFormat = value;
                else if ( child.equals( "lvlText" ) )
                    level.text = value;
                else if ( child.equals( "lvlJc" ) )
                    level.alignment = value;
                else if ( child.equals( "lvlRestart" ) )
                    level.numId = Integer.parseInt( value ) - 1;
                return null;
            };
        }
    }

    /** Body, table, row and cell: paragraphs, tables and section properties in order. */
    private final class ContainerHandler implements ElementHandler {
        /**
         * The node that receives this element's paragraphs, tables, rows or cells.
         */
        final Container node;

        ContainerHandler( Container node ) {
            this.node = node;
        }

        public ElementHandler childHandler( Object c, String ns, String name, Attributes a ) {
            if ( name.equals( "p" ) )
                return new RunsHandler( new NumberingRef() );
            if ( name.equals( "tbl" ) )
                return new ContainerHandler( new Table() );
            if ( name.equals( "tr" ) )
                return new ContainerHandler( new Row() );
            if ( name.equals( "tc" ) )
                return new ContainerHandler( new Cell() );
            if ( name.equals( "sectPr" ) )
                return new Properties( name, new HashMap<String, Object>() );
            // Content controls and custom XML are see-through: their children are added directly
            // to this container.
            if ( name.equals( "sdt" ) || name.equals( "sdtContent" ) || name.equals( "customXml" ) )
                return this;
            // Anything else at this level is skipped together with its content.
            return null;
        }

        public void childEnded( Object c, ElementHandler child ) {
            if ( child instanceof Properties ) {
                DocxReader.this.section( ( (Properties) child ).values );
            } else if ( child instanceof RunsHandler ) {
                RunsHandler paragraph = (RunsHandler) child;
                // The paragraph's label is computed before the paragraph is added, once its pPr
                // has been applied.
                DocxReader.this.number( ( (NumberingRef) paragraph.node ).numbering );
                this.node.addChild( paragraph.node );
            } else {
                // Only ContainerHandlers are left here, since childHandler returns no other kind.
                this.node.addChild( ( (ContainerHandler) child ).node );
            }
        }
    }

    /** A paragraph (NumberingRef) or a hyperlink: runs, hyperlinks and bookmarks in order. */
    private final class RunsHandler extends ParagraphHandler {
        final Container node;

        RunsHandler( Container node ) {
            this.node = node;
            // Each paragraph starts with the default paragraph style as parent; a pStyle in its
            // pPr replaces it.
            if ( node instanceof NumberingRef ) {
                ( (NumberingRef) node ).numbering = new Style2();
                ( (NumberingRef) node ).numbering.parent = DocxReader.this.defaultStyle;
            }
        }

        public ElementHandler childHandler( Object c, String ns, String name, Attributes a ) {
            // Runs are read by the inherited ParagraphHandler, which yields a RunStarter.
            if ( name.equals( "r" ) )
                return super.childHandler( c, ns, name, a );
            // Only paragraphs take a pPr; inside a hyperlink it is skipped.
            if ( name.equals( "pPr" ) && this.node instanceof NumberingRef )
                return new Properties( name, new HashMap<String, Object>() );
            if ( name.equals( "hyperlink" ) ) {
                Hyperlink link = new Hyperlink();
                String id = a.getValue( R, "id" );
                // An r:id link resolves through the relationships (null if the id is unknown);
                // otherwise it points to the internal anchor as "#name".
                link.target = id != null ? DocxReader.this.resolve( id ) : "#" + a.getValue( W, "anchor" );
                return new RunsHandler( link );
            }
            if ( name.equals( "bookmarkStart" ) ) {
                Bookmark bookmark = new Bookmark();
                bookmark.anchor = a.getValue( W, "name" );
                // The bookmark is added at once, in its place among the runs; its element then
                // falls through and gets no handler.
                this.node.addChild( bookmark );
            }
            // Insertions, smart tags, simple fields and content controls are see-through; anything
            // not listed, such as w:del, is skipped with its content.
            if ( name.equals( "ins" ) || name.equals( "smartTag" ) || name.equals( "fldSimple" ) || name.equals( "sdt" )
                    || name.equals( "sdtContent" ) || name.equals( "customXml" ) )
                return this;
            return null;
        }

        public void childEnded( Object c, ElementHandler child ) {
            if ( child instanceof RunStarter ) {
                super.childEnded( c, child );
                // The parent's childEnded finishes the run before getRun is read.
                this.node.addChild( this.run( this.getRun() ) );
            } else if ( child instanceof Properties ) {
                DocxReader.this.paragraphProperties( ( (NumberingRef) this.node ).numbering, ( (Properties) child ).values );
            } else {
                this.node.addChild( ( (RunsHandler) child ).node );
            }
        }

        /** A run as a StyleRef: rPr in its Style (def: the character style, "image": a picture's zip entry). */
        private StyleRef run( RunBuilder builder ) {
            StyleRef run = new StyleRef();
            run.style = new Style();
            copy( run.style, builder.properties );
            // An unknown rStyle id leaves def null.
            if ( builder.properties.get( "rStyle" ) != null )
                run.style.def = (Element) DocxReader.this.document.stylesById.get( builder.properties.get( "rStyle" ) );
            if ( builder.getResolvedReference() != null )
                run.style.put( "image", builder.getResolvedReference() );
            // Pieces map one to one: "\t" becomes a Tab, "\n" a Break, and anything else a
            // TextNode, so ["Hello", "\t", "world"] gives TextNode, Tab, TextNode.
            for ( String piece : builder.pieces ) {
                if ( piece.equals( "\t" ) ) {
                    run.addChild( new Tab() );
                } else if ( piece.equals( "\n" ) ) {
                    run.addChild( new Break() );
                } else {
                    TextNode text = new TextNode();
                    text.text = piece;
                    run.addChild( text );
                }
            }
            return run;
        }
    }
}
