/*
 * Streams XML to a Writer while keeping at most one start tag open. startElement writes "<name"
 * and leaves the tag open so attributes can follow. The next element, text, CDATA or comment
 * closes it with ">", while endElement on a tag that is still open writes "/>". A stack of names
 * checks that each end matches its start, and level tracks the indentation depth. The header is
 * written once, before the first element, and get() builds a writer over an in-memory buffer that
 * toBytes returns.
 */
package com.dorsavia.xml;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Stack;

/**
 * Writes out XML.
 */
public class XMLWriter implements Closeable {
  /**
   * Size of the per-thread scratch buffer; attribute values longer than this go through escapeXML
   * instead.
   */
  private static final int BUF_LEN = 512;
  public static final String DEFAULT_ENCODING = "UTF-8";
  /**
   * Per thread, so writers running on different threads never share the scratch buffer.
   */
  private static final ThreadLocal<char[]> CHARBUF = new ThreadLocal<char[]>() {
    @Override
    protected char[] initialValue() { return new char[BUF_LEN]; };
  };
  /**
   * Size of the ESCAPE table; no char at or above 64 is escaped in attribute values.
   */
  private static final int ESC_LEN = 64;

  private final Writer out;
  private final Stack<String> stack;
  /**
   * Non-null while a start tag is still open, meaning ">" has not been written yet.
   */
  private String currentNode;

  private int level;
  private boolean indent;
  private boolean newLines;
  /**
   * Set after text, so the next indent is skipped and no whitespace enters mixed content;
   * endElement clears it.
   */
  private boolean inText;
  private boolean started;
  private boolean printHeader;
  private final String encoding;
  private ByteArrayOutputStream bout;

  // Configurable parameters
  private String indentString = "\t";

  public XMLWriter(Writer out) {
    this(out, true, true, true);
  }

  public XMLWriter(Writer out, boolean indent, boolean newLines, boolean header) {
    this(out, indent, newLines, header, DEFAULT_ENCODING);
  }

  public XMLWriter(Writer out, boolean indent, boolean newLines, boolean header, String encoding) {
    this.out = out;
    this.indent = indent;
    this.newLines = newLines;
    this.printHeader = header;
    // The encoding is only named in the header; the Writer does the actual encoding.
    this.encoding = encoding != null ? encoding : DEFAULT_ENCODING;
    this.stack = new Stack<String>();
  }

  public void setPrintHeader(boolean printHeader) {
    this.printHeader = printHeader;
  }

  public void addSimpleElement(String element, String attrName, String attrValue) throws IOException {
    startElement(element);
    addAttribute(attrName, attrValue);
    endElement(element);
  }

  public void addTextElement(String element, String text) throws IOException {
    startElement(element);
    addText(text);
    endElement(element);
  }

  public void startElement(String name) throws IOException {
    if (name == null)
      throw new NullPointerException();
    if (!started) {
      started = true;
      if (printHeader) {
        out.write("<?xml version=\"1.0\" encoding=\""+encoding+"\"?>\n");
      }
    }
    // Closes the parent's open tag, and level rises because the new element is nested inside it.
    if (currentNode != null) {
      out.write('>');
      if (newLines)
        out.write('\n');
      if (indent)
        level++;
    }
    if (indent)
      indent();
    out.write('<');
    out.write(name);
    currentNode = name;
    stack.push(name);
  }

  public String getCurrentElement() {
    // Throws EmptyStackException when no element is open.
    return stack.peek();
  }

  public void addAttribute(String name, String value) throws IOException {
    addAttribute0(name, value, true);
  }

  private final void addAttribute0(String name, String value, boolean escape) throws IOException {
    if (name == null)
      throw new NullPointerException();
    if (currentNode == null)
      throw new IllegalStateException("Not in a node");

    char[] buf = CHARBUF.get();
    int nlen = name.length();
    // The name plus space, '=' and '"' must fit in the buffer: a name of 508 chars needs 511
    // slots.
    if (nlen < BUF_LEN-3) {
      buf[0] = ' ';
      name.getChars(0, nlen, buf, 1);
      buf[nlen+1] = '=';
      buf[nlen+2] = '"';
      out.write(buf, 0, nlen+3);
    } else {
      out.write(' ');
      out.write(name);
      out.write("=\"");
    }
    if (escape) {
      int len = value.length();
      // escapeXML replaces the same chars as the ESCAPE table, newline and NUL included, so both
      // paths give the same output.
      if (len > BUF_LEN)
        out.write(escapeXML(value));
      else {
        value.getChars(0, len, buf, 0);
        // Writes each run of plain chars, then the replacement for the char that stopped it. For
        // example, "a<b" writes "a", "&lt;", "b".
        for (int i = 0; i < len;) {
          int x = i;
          while (x < len) {
            char c = buf[x];
            // Chars at or above ESC_LEN are never looked up, which keeps the index inside the
            // table.
            if (c >= ESC_LEN || ESCAPE[c] == null)
              x++;
            else break;
          }
          if (x > i) {
            out.write(buf, i, x-i);
          }
          if (x < len)  // Then ESCAPE[buf[x]] is guaranteed non-null
            out.write(ESCAPE[buf[x]]);
          // Steps past the escaped char; when x reached len, the loop ends.
          i = x+1;
        }
      }
    } else {
      out.write(value);
    }
    out.write('"');
  }

  /**
   * Adds an attribute with a general object.
   * Use more efficient method with String if possible
   */
  public void addAttribute(String name, Object value) throws IOException {
    // A null value throws NullPointerException from toString().
    addAttribute(name, value.toString());
  }

  public void endElement() throws IOException {
    // lastElement is the top of the stack, so this closes the innermost open element.
    endElement(stack.lastElement());
  }

  public void endElement(String name) throws IOException {
    if (name == null)
      throw new NullPointerException();
    String popped = stack.pop();
    // An open tag with no content becomes self-closing; level never rose for it, so nothing is
    // undone.
    if (currentNode != null) {
      if (!currentNode.equals(name)) {
        throw new IllegalStateException();
      }
      if (newLines)
        out.write("/>\n");
      else
        out.write("/>");
      currentNode = null;
    } else {
      if (!popped.equals(name)) {
        throw new IllegalStateException();
      }
      if (indent) {
        // Lowered before indenting, so the end tag lines up with its start tag.
        level--;
        indent();
      }
      out.write("</");
      out.write(name);
      if (newLines)
        out.write(">\n");
      else
        out.write('>');
    }
    // Cleared so the next sibling is indented again.
    inText = false;
  }

  private void indent() throws IOException {
    if (!inText) {  // Don't indent after text content
      // Writes level copies of indentString; for example, level 2 gives two tabs and the root at
      // level 0 gets none.
      for (int i = level-1; i >= 0; i--) {
        out.write(indentString);
      }
    }
  }

  /**
   * Indexed by char code; null means the char passes through unchanged.
   */
  private static final String[] ESCAPE = new String[ESC_LEN];
  static {
    ESCAPE['&'] = "&amp;";
    ESCAPE['<'] = "&lt;";
    ESCAPE['>'] = "&gt;";
    ESCAPE['"'] = "&quot;";
    ESCAPE['\''] = "&apos;";
    ESCAPE[0] = "\\000";
    ESCAPE['\n'] = "&#xA;";
  }

  public static String escapeXML(String str) {
    return escapeXML(str, true);
  }

  /**
   * addText passes false, so newlines stay literal in text content, while attribute values get
   * them as "&#xA;".
   */
  public static String escapeXML(String str, boolean escapeNewLines) {
    // "&" must be replaced first, or the '&' of later entities would be escaped again: "<" would
    // become "&amp;lt;".
    str = replaceString(str, "&", "&amp;");
    str = replaceString(str, "<", "&lt;");
    str = replaceString(str, ">", "&gt;");
    str = replaceString(str, "\"", "&quot;");
    str = replaceString(str, "'", "&apos;");
    str = replaceString(str, "\0", "\\000");
    if (escapeNewLines) {
      str = replaceString(str, "\n", "&#xA;");
    }
    return str;
  }

  /**
   * Only reverses the entities escapeXML produces; for example, "&amp;lt;" becomes "&lt;" because
   * "&amp;" is handled last.
   */
  public static String unescapeXML(String str) {
    str = replaceString(str, "&lt;", "<");
    str = replaceString(str, "&gt;", ">");
    str = replaceString(str, "&quot;", "\"");
    str = replaceString(str, "&apos;", "'");
    str = replaceString(str, "\\000", "\0");
    str = replaceString(str, "&#xA;", "\n");
    // "&amp;" goes last, or the '&' it gives back would start an entity that is decoded again.
    str = replaceString(str, "&amp;", "&");
    return str;
  }

  public static String replaceString(String text, String repl, String with) {
    // Null passes through as null.
    if (text == null) return null;
    return text.replace(repl, with);
  }

  public void flush() throws IOException {
    out.flush();
  }

  public void addText(String val) throws IOException {
    // Empty text is ignored and leaves the tag open, so the element can still end as "/>".
    if (val == null || val.length() == 0)
      return;
    // No newline is written after ">", so the text follows the tag directly.
    if (currentNode != null) {
      out.write(">");
      if (indent)
        level++;
      currentNode = null;
    }
    out.write(escapeXML(val, false));
    inText = true;
  }

  public void addCData(String val) throws IOException {
    if (val == null || val.length() == 0)
      return;
    if (currentNode != null) {
      out.write(">");
      if (indent)
        level++;
      currentNode = null;
    }
    if (indent)
      indent();
    out.write("<![CDATA[");
    if (newLines)
      out.append('\n');
    if (indent) {
      level++;
      // Any "]]>" inside the value becomes "] ]>" so the section cannot end early; each line is
      // written at one level deeper and ends with a newline.
      for (String line : val.replaceAll("\\]\\]>", "\\] \\]>").split("\n")) {
        if (indent)
          indent();
        out.write(line);
        out.write("\n");
      }
    } else {
      out.write(val.replaceAll("\\]\\]>", "\\] \\]>"));  // Avoid closing CDATA tag with something inside
    }
    if (indent) {
      // Restores the level, so "]]>" lines up with "<![CDATA[".
      level--;
      indent();
    }
    out.write("]]>");
    if (newLines)
      out.append('\n');
  }

  @Override
  public void close() throws IOException {
    // Closes the underlying writer without writing end tags for elements still open.
    out.close();
  }

  public void addComment(String comment) throws IOException {
    if (comment == null || comment.length() == 0)
      return;
    if (currentNode != null) {
      out.write('>');
      if (newLines)
        out.write('\n');
      if (indent)
        level++;
      currentNode = null;
    }
    if (indent)
      indent();
    out.write("<!-- ");
    // "--" is not allowed inside an XML comment; for example, "a--b" becomes "a- - b".
    out.write(comment.replaceAll("--", "- - "));
    out.write(" -->");
    if (newLines)
      out.write("\n");
  }

  public static XMLWriter get(String charset) {
    try {
      // Output bytes use the given charset; an unknown charset is rethrown as a RuntimeException.
      ByteArrayOutputStream bout = new ByteArrayOutputStream(BUF_LEN);
      XMLWriter x = new XMLWriter(new OutputStreamWriter(bout, charset));
      x.bout = bout;
      return x;
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Returns the XML as bytes. XMLWriter must have been created using get(String charset).
   * @return the XML as bytes
   */
  public byte[] toBytes() {
    if (bout == null)
      throw new IllegalStateException("toBytes() can be called only with XMLWriter.get()");
    try {
      // OutputStreamWriter buffers chars, so without this flush the last bytes might be missing
      // from bout.
      out.flush();
      return bout.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public String toString(String charset) throws UnsupportedEncodingException {
    // Decodes the buffered bytes with the given charset.
    return new String(toBytes(), charset);
  }

  public void setIndent(boolean indent) {
    // level only changes while indent is on, so switching it partway through a document shifts
    // later indentation.
    this.indent = indent;
  }

  public void setNewLines(boolean newLines) {
    this.newLines = newLines;
  }

  public void setIndentString(String indentString) {
    this.indentString = indentString;
  }
}
