/*
 * Backs a configuration with one DOM element: attributes hold plain properties, and child elements
 * hold either text properties (leaf elements, or ones the schema names) or nested configs, which
 * are wrapped in new XMLConfig instances on demand. Every public constructor ends in the private
 * one, which stores the element and its owner document and serializes the element once. Static
 * factories build instances from streams, strings, byte ranges, ATX text or files; openXML also
 * records the file so that save can write it back. The dump methods walk the tree recursively to
 * copy it into writers or other configs.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.atx.util.ATX2XML;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.dom.DOMUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 *          Maps Configuration primitives onto XML nodes. Every {@link Config} is a single
 *          {@link Element}.
 */
@Deprecated
public class XMLConfig extends AbstractConfig{

  private static final Log log = Logging.get(XMLConfig.class);
  /**
   * The node this config reads and writes; doc is its owner document and is used to create and
   * import child elements.
   */
  private final Element el;
  public Element asElement() {
	  return el;
  }

  private final Document doc;
  /**
   * Set only by openXML; save fails while it is null.
   */
  private File file;

  public XMLConfig(){
    this("XMLConfig");
  }

  public XMLConfig( String name ){
    // A null name falls back to "root"; the new element lives in a fresh document but is not
    // appended to it.
    this( DOMUtils.newDocument().createElement(name == null ? "root" : name ));
  }

  public XMLConfig( Element el ){
    // Children created later belong to the element's own document, so they can be appended to it.
    this( el.getOwnerDocument() , el );
  }

  public XMLConfig( Document doc ){
      this( doc.getDocumentElement());
  }

  private XMLConfig( Document doc , Element el ){
    this.doc = doc;
    this.el = el;
    triggerLazyLoading();
  }

  // serializes the element once so that lazily loaded DOM content gets materialized
  private void triggerLazyLoading() {
	  toXMLWithDOM( "triggerLazyLoading" ) ;
  }

  @Override
  public Config remove(Property<?> pty) {
    // Removes only an attribute, never a child element, unlike remove(String).
    el.removeAttribute(pty.getName());
    return this;
  }

  @Override
  public Config remove(String pty) {
    // An attribute wins over a child element of the same name, and only one of the two is removed
    // per call.
    if (el.hasAttribute(pty))
      el.removeAttribute(pty);
    else {
      Element c = DOMUtils.getChild(el, pty);
      if (c != null)
        c.getParentNode().removeChild(c);
    }
    return this;
  }

  @Override
  public boolean removeNodes(String name) {
    boolean removed = false;
    NodeList list = el.getChildNodes();
    for (int i = 0; i < list.getLength(); i++) {
      org.w3c.dom.Node item = list.item(i);
      // Node names are compared, so non-element children are checked too, for example text nodes
      // named "#text".
      if( name.equals( item.getNodeName() )){
        el.removeChild(item);
        // the node list is live, so the next node has moved to index i
        i--;
        removed = true;
      }
    }
    return removed;
  }

  @Override
  public boolean isEmpty() {
    // Any child node counts, including whitespace text, so an element holding only whitespace is
    // not empty.
    return el.getAttributes().getLength() == 0
        && el.getChildNodes().getLength() == 0;
  }

  @Override
  public Config set(String pty, String value) {
    // When validate rejects the pair nothing is written and the call still returns this.
    if( validate( pty, value ))
      el.setAttribute(pty, value);
    return this;
  }

  @Override
  public Iterable<String> propertyNames() {
    ArrayList<String> res = new ArrayList<>();
    NamedNodeMap n = el.getAttributes();
    for (int i = 0; i < n.getLength(); i++)
      res.add( n.item(i).getNodeName());

    // Text properties live in child elements, so the schema is used to add those that are set,
    // after the attribute names.
    if( schema != null ){
      for (Property<?> pty : schema.getProperties())
        if( pty.getType() == PtyType.TEXT && pty.isSet( this ))
          res.add( pty.getName());
    }
    return res;
  }

  @Override
  public List<Config> getAllNodes() {
    Collection<Element> els = DOMUtils.getChildElements(el);
    ArrayList<Config> res = new ArrayList<>(els.size());
    for (Element e : els) {
      // Child elements the schema knows are properties, not nodes, so they are skipped.
      if( schema != null ){
        Property<?> pty = schema.get(e.getTagName(), false);
        if( pty != null )
          continue;
      }
      res.add(new XMLConfig(e));
    }
    return res;
  }

  @Override
  public List<Config> getNodes(String name) {
    ArrayList<Config> res = new ArrayList<>();
    // Only direct children are matched, whereas Element.getElementsByTagName would search all
    // descendants.
    for (Element el : getElementsByTagName(this.el, name) )
      res.add(new XMLConfig(el));
    return res;
  }

  private List<Element> getElementsByTagName(Element el , String name ){
    ArrayList<Element> res = new ArrayList<>();
    final NodeList childNodes = el.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      final org.w3c.dom.Node item = childNodes.item(i);
      if( item instanceof Element && (( Element)item).getTagName().equals(name) )
        res.add((Element) item);
    }
    return res;
  }


  @Override
  protected String getAsString0(String property) {
    String val = el.getAttribute(property);
    // DOM getAttribute returns "" for a missing attribute, so a missing value and an empty one
    // both come back as null.
    return val.isEmpty() ? null : val;
  }


  public File getFile() {
    return file;
  }

  public static XMLConfig create( Object ... args ){
    return (XMLConfig) Configs.fill(new XMLConfig() , args );
  }

  public static XMLConfig fromXML(InputStream in) {
    return new XMLConfig(DOMUtils.read(in).getDocumentElement());
  }

  public static XMLConfig fromATX( String ... atx ) {
      // With no arguments the result is an empty config whose root is named "XMLConfig".
      if( atx.length == 0 )
          return new XMLConfig();
    try {
      String xml = ATX2XML.toXML(atx);
      return new XMLConfig(DOMUtils.parseXML(xml).getDocumentElement());
    } catch ( Exception e ) {
      // Checked parse errors are rethrown unchecked.
      throw ExceptionUtils.asRuntime(e);
    }
  }

  public static XMLConfig fromXML(String xml) {
    // The whole Document is passed; the constructor uses its root element.
    return new XMLConfig(DOMUtils.parseXML(xml));
  }

  public static XMLConfig fromXML(byte[] msg, int off, int len) {
    // The bytes are decoded as UTF-8.
    return new XMLConfig( DOMUtils.parseXML(new String(msg, off, len, StandardCharsets.UTF_8)));
  }

  public static XMLConfig openXML(File file) {
    return openXML(file, false);
  }

  public static XMLConfig openXML(File file, boolean create) {
    // The file is created only when it is missing and create is true; a failed store is logged and
    // the open below still runs.
    if (!file.exists() && create ) {
      try {
        // The first run of word characters is kept and the rest dropped, for example
        // "app.config.xml" gives "app" and "my-app.xml" gives "my".
        String name = file.getName().replaceAll("(\\w+).*", "$1"); // strip file extension
        Files.store(file, ("<" + name + "/>").getBytes());
      } catch (IOException e) {
        log.error(e, e);
      }
    }
    XMLConfig xmlConfig = new XMLConfig(DOMUtils.open(file));
    // Remembered so that save can write back to the same file.
    xmlConfig.file = file;
    return xmlConfig;
  }

  @Override
  public Map<String, String> toStringMap() {
    Map<String, String> res = new HashMap<>();

    // With a schema only its properties are listed; without one only raw attributes are, so text
    // properties held in child elements are left out.
    if( schema != null ){
        schema.getProperties().forEach( p -> {
          String val = getAsString(p , null , false , false );
          if( val != null )
            res.put( p.getName() , val);
        });
    } else {
        NamedNodeMap nl = el.getAttributes();
        for (int i = 0; i < nl.getLength(); i++) {
          final org.w3c.dom.Node it = nl.item(i);
          res.put( it.getNodeName() , it.getNodeValue());
        }
    }

    return res;
  }

    /**
     * Writes the XMLConfig tree into the given XML writer
     * @param w the target writer
     */
    @Override
    public void dumpNodes(XMLWriter w) {
      try {
          NodeList nl = el.getChildNodes();
          for (int i = 0; i < nl.getLength(); i++) {
              final org.w3c.dom.Node it = nl.item(i);
              if (it instanceof Element) {
                  Element el = ((Element) it);
                  // Text-property elements are written as a single element with text; other
                  // elements recurse through a wrapper, writing attributes right after
                  // startElement and before any child content.
                  if (isTextProperty(el)) {
                      w.startElement(el.getTagName());
                      w.addText(el.getTextContent());
                      w.endElement(el.getTagName());
                  } else {
                      XMLConfig c = new XMLConfig(el);
                      w.startElement(el.getTagName());
                      c.dumpAttributes(w);
                      c.dumpNodes(w);
                      w.endElement();
                  }
              }
          }
      } catch( IOException e ){ throw ExceptionUtils.asRuntime(e); }
    }

    @Override
    public void dumpAttributes(XMLWriter w) {
        try {
            // A text-property element writes its text first, then its attributes.
            if( isTextProperty(el) )
                w.addText(el.getTextContent());
            NamedNodeMap nl = el.getAttributes();
            for (int i = 0; i < nl.getLength(); i++) {
                final org.w3c.dom.Node it = nl.item(i);
                w.addAttribute(it.getNodeName(), it.getNodeValue());
            }
        } catch(Exception e) {
          throw ExceptionUtils.asRuntime(e);
        }
    }

    @Override
    public String getText(String propertyName) {
    Element c = DOMUtils.getChild(el, propertyName);
    // The text is trimmed; null means there is no such child element.
    return c == null ? null : c.getTextContent().trim() ;
  }


    /**
     * Sets the text contents of this config.
     * @param val
     */
  public void setText(String val) {
      el.setTextContent(val);
  }

  @Override
  public void setText(String propertyName, String val) {
      Element c = DOMUtils.getChild( el,  propertyName );
      // A child is created only for a non-null value; a null value removes an existing child, so
      // setText(name, null) deletes the text property.
      if( c == null && val != null ) {
          c = doc.createElement( propertyName );
          el.appendChild( c );
      }

      if (val != null)
          c.setTextContent(val);
      else if (c != null )
          c.getParentNode().removeChild(c);
  }

  @Override
  public void addNode(String nodeName, Config node) {
    validateChild(nodeName, node);

    if( node instanceof XMLConfig ){
      // importNode makes a deep copy, leaving the source config's document unchanged; the copy is
      // renamed, so adding a config rooted at "item" under "server" yields a "server" element.
      org.w3c.dom.Node copy = doc.importNode(((XMLConfig)node).el, true );
      doc.renameNode(copy, el.getNamespaceURI(), nodeName);
      el.appendChild(copy);
    }
    else {
        Element c = doc.createElement(nodeName);
        // Other Config types write themselves into a fresh element.
        node.dumpInto(c);
        el.appendChild(c);
    }
  }

  @Override
  public void dumpProperties( Config cfg , ConfigInspector inspector) {
    NamedNodeMap nl = el.getAttributes();
    for (int i = 0; i < nl.getLength(); i++) {
        final org.w3c.dom.Node it = nl.item(i);
        String property = it.getNodeName();
        String value = it.getNodeValue();
        if( inspector != null )
          value= inspector.inspect( property , value );
        cfg.set( property , value );
    }

    // Only text-property children are copied here; nested elements are not, unlike dumpInto.
    for( Element el : DOMUtils.getChildElements( this.el ) ){
      if( isTextProperty( el ) ){
        String property = el.getNodeName();
        String value = el.getTextContent();

        if( inspector != null )
          value= inspector.inspect( property , value );
        cfg.setText( el.getTagName(), value );
      }
    }
  }

  @Override
  public void dumpInto(Config cfg , ConfigInspector inspector) {
    NamedNodeMap nl = el.getAttributes();
    // When this element is itself a text property, an XMLConfig target takes the value as its own
    // text, while other targets get it under the tag name.
    if( isTextProperty(el)){
      String property = el.getTagName();
      String value = el.getTextContent();
      if( inspector != null )
        value = inspector.inspect( property , value );

      if( cfg instanceof  XMLConfig )
        ((XMLConfig)cfg).setText( value );
      else
        cfg.setText( property , value );
    }

    for (int i = 0; i < nl.getLength(); i++) {
      final org.w3c.dom.Node it = nl.item(i);
      String property = it.getNodeName();
      String value = it.getNodeValue();
      if( inspector != null )
        value= inspector.inspect( property , value );
      cfg.set( property , value );
    }

    for( Element child : DOMUtils.getChildElements( el ) ){
      if( isTextProperty( child ) ){
        String property = child.getTagName();
        String value = child.getTextContent();

        if( inspector != null )
          value= inspector.inspect( property , value );
        cfg.setText( property , value );
      }
      else {
        // Nested elements are copied recursively into fresh configs and attached under the same
        // tag name.
        final Config clone = Configs.create();
        new XMLConfig(child).dumpInto(clone, inspector);
        cfg.addNode(child.getTagName(), clone);
      }
    }
  }

    /**
     * Without a schema an element is a text property only if it has no attributes, no child
     * elements and non-blank text: "<port>8080</port>" is one, while "<port/>" and "<port
     * id="1">8080</port>" are not.
     */
    private boolean isTextProperty(Element el) {
      if( schema != null )
        return isTextProperty( el.getTagName());

      if( el.getAttributes().getLength() > 0 )
        return false;
      NodeList nodes = el.getChildNodes();
      for (int i = 0; i < nodes.getLength(); i++)
        if( nodes.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE )
          return false;
      return !el.getTextContent().trim().isEmpty();
     }

  /** stores this config into the file it was opened from **/
  public void save() throws Exception{
    if( file == null )
      throw new IllegalStateException("File unknown");
    // The root is named by getName, so a name set on the config replaces the tag; the bytes are
    // UTF-8.
    Files.store(file, toXML( getName() ).getBytes("UTF-8"));
  }

  @Override
  public String getName() {
    // A name set on the config overrides the element's tag.
    return name != null ? name : el.getTagName();
  }


  @Override
  public String getComment(String property) {
    // Comments are not stored, so this is always null and setComment does nothing.
    return null;
  }

  @Override
  public void setComment(String property, String comment) {
  }


    public String toXMLWithDOM( String rootNode ) {
    // Wrappers created by getNodes and getAllNodes share one document, so serialization locks on
    // that document.
    synchronized( doc ){
      return DOMUtils.toXMLString( el , rootNode );
    }
  }

  @Override
  public String toString() {
    return toString( getName() );
  }

  @Override
  public XMLConfig clone() {
    // The copy gets its own document with the same root name and is filled by dumpInto, so it
    // shares no DOM nodes with this config.
    final XMLConfig res = new XMLConfig( getName() );
    dumpInto( res );
    return res;
  }

}
