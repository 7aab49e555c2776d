/*
 * Builds small trees of FictionBookNode subclasses and writes them through a NodeWriter. The tests
 * check the XML produced: namespace declarations, escaping, and a title set both as a child and
 * with setTitle appearing once. They also check that a paragraph records its position in that
 * output and reports its text and content length.
 */
package fictionbook.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xml.sax.helpers.AttributesImpl;

import xmlwriter.NodeWriter;
import xmlwriter.SourceLocation;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FictionBookNodeTest {
    /**
     * The node is returned with the type passed in, so calls can nest while keeping Title or
     * Section. Children may mix nodes and plain Strings.
     */
    private static <T extends FictionBookNode> T node(T node, Object... children) {
        node.setChildren(children);
        return node;
    }

    @Test
    public void buildsABookAndWritesItOut() {
        Title title = node(new Title(), node(new Paragraph(null), "Chapter 1"));
        Section section = node(new Section("section"), title,
                node(new Paragraph(new SourceLocation(7, 3)), "Tom & ", node(new NamedNode("strong", null), "Jerry"), "!"),
                new EmptyLine(),
                node(new Paragraph(null), new TextNode("a < b")));
        section.setTitle(title);
        AttributesImpl href = new AttributesImpl();
        href.addAttribute("http://www.w3.org/1999/xlink", "href", "l:href", "CDATA", "#cover");
        Image image = new Image("#cover", "cover", null);
        image.setAttributes(href);
        FictionBookNode book = node(new NamedNode("FictionBook", null), node(new NamedNode("body", null), image, section));

        NodeWriter writer = new NodeWriter();
        book.write(writer);

        String xml = writer.toString();
        // The default namespace is declared only on the outermost element written. '&' and '<' in
        // text are escaped, whether given as a String or as a TextNode.
        assertEquals("<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\"><body>"
                + "<image xmlns:l=\"http://www.w3.org/1999/xlink\" l:href=\"#cover\"></image>"
                + "<section><title><p>Chapter 1</p></title>"
                + "<p>Tom &amp; <strong>Jerry</strong>!</p><empty-line></empty-line><p>a &lt; b</p>"
                + "</section></body></FictionBook>", xml);
        Paragraph tom = (Paragraph) section.getChildren()[1];
        // The offset points at the paragraph's first text character in the output, not at its <p>
        // tag.
        assertEquals(xml.indexOf("Tom"), tom.getPosition().offset);
        // Four levels: FictionBook, body, section, p.
        assertEquals(4, tom.getPosition().depth);
        assertEquals(7, tom.getPosition().source.line);
        // Children are joined with single spaces, giving a space before "!" that the source text
        // lacks.
        assertEquals("Tom & Jerry !", tom.toText());
        // 12 is "Tom & Jerry!": 6 + 5 + 1 unescaped characters, with no joining spaces.
        assertEquals(12, tom.getContentLength());
        // Child 3 is the "a < b" paragraph; its TextNode adds 5 unescaped characters.
        assertEquals(5, ((FictionBookNode) section.getChildren()[3]).getContentLength());
    }

    @Test
    public void declaresAPrefixOncePerElement() {
        AttributesImpl link = new AttributesImpl();
        link.addAttribute("http://www.w3.org/1999/xlink", "href", "l:href", "CDATA", "#cover");
        link.addAttribute("http://www.w3.org/1999/xlink", "type", "l:type", "CDATA", "simple");
        Image image = new Image("#cover", "cover", null);
        image.setAttributes(link);

        NodeWriter writer = new NodeWriter();
        image.write(writer);

        // Written alone, the image declares the default namespace itself, and the xlink prefix
        // only once for its two l: attributes.
        assertEquals("<image xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\""
                + " l:href=\"#cover\" l:type=\"simple\"></image>", writer.toString());
    }
}
