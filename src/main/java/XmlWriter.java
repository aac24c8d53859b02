import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes XML to a stream in a given encoding. A start tag stays open for attributes until text, a
 * child or its end tag follows; an element with nothing in it closes as "/>". Namespaces are not
 * written.
 */
public final class XmlWriter {

    private Writer writer;
    /** Whether the innermost start tag still lacks its ">" */
    private boolean tagOpen;

    public final void setOutput(OutputStream out, String encoding) throws IOException {
        writer = new OutputStreamWriter(out, encoding);
        tagOpen = false;
    }

    /** Writes the XML declaration; standalone is left out when null. */
    public final void startDocument(String encoding, Boolean standalone) throws IOException {
        writer.write("<?xml version='1.0' encoding='" + encoding + "'");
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
        closeStartTag();
        writer.write("<" + name);
        tagOpen = true;
    }

    public final void writeAttribute(String namespace, String name, String value) throws IOException {
        writer.write(" " + name + "=\"");
        escape(value, true);
        writer.write('"');
    }

    public final void writeText(String text) throws IOException {
        closeStartTag();
        escape(text, false);
    }

    public final void endTag(String namespace, String name) throws IOException {
        if (tagOpen) {
            writer.write("/>");
            tagOpen = false;
        } else {
            writer.write("</" + name + ">");
        }
    }

    public final void endDocument() throws IOException {
        writer.flush();
    }

    /** Flushes and closes the writer and its stream. */
    public final void close() throws IOException {
        writer.close();
    }

    // private methods

    private void closeStartTag() throws IOException {
        if (tagOpen) {
            writer.write('>');
            tagOpen = false;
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
            } else {
                writer.write(c);
            }
        }
    }
}
