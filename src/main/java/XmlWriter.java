import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

/**
 * Writes well-formed XML to a stream in a given encoding. A start tag stays open for attributes
 * until text, a child or its end tag follows; an element with nothing in it closes as "/>".
 * Only the empty namespace is supported.
 */
public final class XmlWriter {

    private Writer writer;
    /** Names of the open elements, innermost last */
    private Vector openTags = new Vector();
    /** Whether the innermost start tag still lacks its ">" */
    private boolean tagOpen;
    /** Whether characters beyond ASCII are written as character references */
    private boolean asciiOnly;

    public final void setOutput(OutputStream out, String encoding) throws IOException {
        writer = encoding == null ? new OutputStreamWriter(out) : new OutputStreamWriter(out, encoding);
        asciiOnly = encoding != null && !encoding.toUpperCase().startsWith("UTF");
        openTags.removeAllElements();
        tagOpen = false;
    }

    /** Writes the XML declaration; encoding and standalone are left out when null. */
    public final void startDocument(String encoding, Boolean standalone) throws IOException {
        writer.write("<?xml version='1.0'");
        if (encoding != null) {
            writer.write(" encoding='" + encoding + "'");
        }
        if (standalone != null) {
            writer.write(standalone.booleanValue() ? " standalone='yes'" : " standalone='no'");
        }
        writer.write("?>");
    }

    /** Writes "<!DOCTYPE" followed by the given text and ">". */
    public final void writeDoctype(String text) throws IOException {
        writer.write("<!DOCTYPE" + text + ">");
    }

    public final void startTag(String namespace, String name) throws IOException {
        checkNamespace(namespace);
        closeStartTag();
        writer.write("<" + name);
        openTags.addElement(name);
        tagOpen = true;
    }

    public final void writeAttribute(String namespace, String name, String value) throws IOException {
        checkNamespace(namespace);
        if (!tagOpen) {
            throw new IllegalStateException("attribute outside a start tag");
        }
        writer.write(" " + name + "=\"");
        escape(value, true);
        writer.write('"');
    }

    public final void writeText(String text) throws IOException {
        closeStartTag();
        escape(text, false);
    }

    /** Ends the innermost element, which must have the given name. */
    public final void endTag(String namespace, String name) throws IOException {
        checkNamespace(namespace);
        if (openTags.isEmpty() || !openTags.lastElement().equals(name)) {
            throw new IllegalStateException("end tag " + name + " does not match");
        }
        openTags.removeElementAt(openTags.size() - 1);
        if (tagOpen) {
            writer.write("/>");
            tagOpen = false;
        } else {
            writer.write("</" + name + ">");
        }
    }

    /** Ends the elements still open and flushes the output. */
    public final void endDocument() throws IOException {
        while (!openTags.isEmpty()) {
            endTag("", (String) openTags.lastElement());
        }
        writer.flush();
    }

    /** Flushes and closes the writer and its stream. */
    public final void close() throws IOException {
        writer.flush();
        writer.close();
    }

    // private methods

    private void closeStartTag() throws IOException {
        if (tagOpen) {
            writer.write('>');
            tagOpen = false;
        }
    }

    private static void checkNamespace(String namespace) {
        if (namespace != null && namespace.length() > 0) {
            throw new IllegalArgumentException("namespace " + namespace);
        }
    }

    /** Writes text with markup characters escaped; in attributes also quotes and white space. */
    private void escape(String text, boolean attribute) throws IOException {
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '&') {
                writer.write("&amp;");
            } else if (c == '<') {
                writer.write("&lt;");
            } else if (c == '>') {
                writer.write("&gt;");
            } else if (attribute && (c == '"' || c == '\n' || c == '\r' || c == '\t')) {
                writer.write("&#" + (int) c + ";");
            } else if (c < 0x20 && c != '\n' && c != '\r' && c != '\t' || c == 0xFFFE || c == 0xFFFF) {
                throw new IllegalArgumentException("character " + (int) c + " is not allowed in XML");
            } else if (c > 0x7F && asciiOnly) {
                int code = c;
                // a surrogate pair is one character reference
                if (c >= 0xD800 && c < 0xDC00 && i + 1 < text.length()) {
                    code = ((c - 0xD800) << 10) + (text.charAt(++i) - 0xDC00) + 0x10000;
                }
                writer.write("&#" + code + ";");
            } else {
                writer.write(c);
            }
        }
    }
}
