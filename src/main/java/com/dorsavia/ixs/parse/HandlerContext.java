/*
 * Holds the per-element state a builder sees while one XML element is parsed: its attributes, the
 * child objects reported to it, user data and the variable resolver. The constructor decides
 * whether attributes are copied into an ordered map with evaluated values, then validates them and
 * calls the builder's init. objectCreated then receives each child result, and finish replaces the
 * stored object with the builder's getInstance result. Attribute reads use the copied map when it
 * exists and the raw SAX attributes otherwise; after invalidateXMLAttributes clears those,
 * uncopied reads fail with IllegalStateException.
 */
package com.dorsavia.ixs.parse;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Check;
import com.dorsavia.util.Empty;
import com.dorsavia.util.HasProperties;
import com.dorsavia.util.ListMap;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.ReadOnlyIterator;
import com.dorsavia.util.appctx.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Internal class to provide the "context" related to one element of the (XML) document being parsed.
 * Such a context is then used inside methods of the corresponding IXSBuilder.
 */
class HandlerContext implements IXSReadContext {

  private static final Log log = Logging.deferred(HandlerContext.class);

  /** Builder associated to current context/element */
  private final IXSBuilder<?> builder;

  /** Current object name. May be overriden by {@link IXSReadContext#setName(String)} */
  private String name;

  /** List of subobjects */
  private ArrayList<Object> objectList;

  /** Map of subobjects identified by their name */
  private ListMap<String, Object> objectMap;

  /**
   * Created on the first put; getText reads its 'ixs.chars' entry as a StringBuilder.
   */
  private HashMap<String, Object> userData;

  /** Object associated to current context. This is the object returned by builder.init() */
  private Object object;

  /** List of attributes in the form of name/value pairs. This may be different than <code>xmlAttrs</code> e.g. if variables are used */
  private LinkedHashMap<String, String> attrMap;

  /** Parent context. Corresponds to the parent listed in the IXS definition even if some XML "transparent" elements are used */
  private final IXSReadContext parent;

  /** List of attributes directly from the XML document */
  private Attributes xmlAttrs;

  /** Locator. For debug purposes */
  private final Locator locator;

  /** Current variable resolver */
  private final VariableResolver variables;

  /** Is current context logically enclosed inside a {@code <conditional>} elements? */
  private boolean ignored;

  /**
   * Turned off in the constructor when the parent context has it off or the builder declines
   * variable evaluation, so once off it stays off for every context nested below.
   */
  private boolean evaluateVariables = true;

  /**
   * Creates a new context.
   * 
   * @param parent *XML* parent context, i.e. the immediate XML parent context
   * @param builder Builder to use for current object
   * @param name Name of current object
   * @param attributes List of attributes for the current object
   * @param locator Locator. Used in raising exception
   * @param variables List of variables
   * @param ignored whether this object is enclosed inside an <code>:if</code> block
   * 
   * @throws Exception any exception thrown by callbacks
   */
  public HandlerContext(IXSReadContext parent, IXSBuilder<?> builder, String name, Attributes attributes, Locator locator,
      VariableResolver variables, boolean ignored) throws Exception {
    this.parent = parent;
    this.builder = builder;
    this.name = name;
    this.locator = locator;
    this.xmlAttrs = attributes;
    this.variables = variables;
    this.ignored = ignored;

    // An ignored context returns before validation and init, leaving the object null and no
    // attribute map built.
    if (ignored) {
      if (log.isDebugEnabled()) log.debug("Ignoring node " + name);
      return;
    }

    // A non-null parent is cast to HandlerContext, so it must be one.
    if (parent != null && (!((HandlerContext) parent).evaluateVariables || !builder.mustEvaluateVariables()))
      this.evaluateVariables = false;
    if (log.isDebugEnabled()) log.debug("New Ctx: name = " + name + " builder = " + builder);

    // && binds tighter than ||, so the map is built when the builder asks for cloning, or when a
    // resolver that is neither null nor a DummyVariableResolver is present.
    if (builder.mustCloneAttributes() || variables != null && ! (variables instanceof DummyVariableResolver)) {
      initAttributeMap();
    }

    // Runs after the map is built, so getAttribute calls made during validation see evaluated
    // values.
    if (builder instanceof AbstractBuilder)
      ((AbstractBuilder<?>) builder).validateAttributes(this);

    // call init() _before_ any nested handler/objectCreated
    this.object = builder.init(this);
  }

  @Override
  public AppContext getAppContext() {
    return builder.getAppContext();
  }

  @Override
  public Object get() {
    return object;
  }

  @Override
  public void storeObject(String name, Object obj) throws Exception {
    // The list and the map are created together, so one null check covers both. The list keeps
    // arrival order, and the map collects duplicates under one name.
    if (objectList == null) {
      objectList = new ArrayList<>();
      objectMap = new ListMap<>();
    }
    objectList.add(obj);
    objectMap.add(name, obj);
  }

  /**
   * Finish processing the current context by calling {@link IXSBuilder#getInstance(IXSReadContext)}.
   * @throws Exception From {@link IXSBuilder#getInstance(IXSReadContext)}
   */
  public void finish() throws Exception {
    // The built instance replaces the object returned by init, so get() yields the init object
    // until finish runs.
    object = builder.getInstance(this);
    if (log.isDebugEnabled()) log.debug("Instanciated " + object);
  }

  @Override
  public String getObjectName() {
    return name;
  }

  @Override
  public int getObjectCount() {
    return objectList != null ? objectList.size() : 0;
  }

  @Override
  public int getObjectCount(String name) {
    if (objectMap != null) {
      List<Object> list = objectMap.getList(name);
      if (list != null) return list.size();
    }
    return 0;
  }

  @Override
  public List<?> getObjects(String string) {
    if (objectMap != null) {
      List<Object> coll = objectMap.getList(string);
      if (coll != null) return coll;
    }
    return Empty.LIST;
  }

  @Override
  public Object getObject(String string) {
    List<Object> lst;
    // Missing, never-stored or empty entries all raise IXSParseException. With duplicates, only
    // the first stored one is returned, after a warning.
    if (objectMap == null || (lst = objectMap.getList(string)) == null || lst.size() == 0)
      throw new IXSParseException("No sub-element named <" + string + "> under <" + name + ">");
    if (lst.size() > 1)
      log.warn("Element <" + name + "> contains several <" + string + "> sub-elements");
    return lst.get(0);
  }

  @Override
  public boolean hasObject(String string) {
    return objectMap != null && objectMap.containsKey(string);
  }

  @Override
  public String getAttribute(String qName) {
    String attr;
    if (attrMap != null)
      attr = attrMap.get(qName);
    else {
      checkXMLAttributes();
      attr = xmlAttrs.getValue(qName);
    }
    // The literal backslash sequence \000 in a value becomes a NUL character, so 'a\000b' gives
    // three characters. A missing attribute raises IXSParseException naming the element through
    // toXML, so optional reads go through the default-value overloads.
    if (attr != null) {
      if (attr.contains("\\"))
        attr = attr.replace("\\000", "\0");
      return attr;
    }
    throw new IXSParseException("No attribute '" + qName + "' in " + toXML());
  }

  @Override
  public String toXML() {
    StringBuilder s = new StringBuilder(64);
    s.append('<').append(name);
    Iterator<String> it = attributeNames();
    while (it.hasNext()) {
      s.append(' ');
      String attr = it.next();
      // Values come from getAttribute, so they appear evaluated and with \000 replaced rather than
      // as written.
      s.append(attr).append("=\"").append(getAttribute(attr)).append('"');
    }
    s.append('>');
    return s.toString();
  }

  @Override
  public String getAttribute(int i) {
    checkXMLAttributes();
    // With a copied map the value is looked up by its raw XML name, so a name altered by
    // evaluation, or one starting with ':', is absent there and raises IXSParseException.
    if (attrMap != null) return getAttribute(xmlAttrs.getQName(i));
    return xmlAttrs.getValue(i);
  }

  @Override
  public String getAttributeName(int i) {
    checkXMLAttributes();
    return xmlAttrs.getQName(i);
  }

  @Override
  public IXSReadContext getParent() {
    return parent;
  }

  @Override
  public boolean hasAttribute(String string) {
    // With a copied map, presence is judged by the evaluated names rather than the raw XML ones.
    if (attrMap != null) return attrMap.containsKey(string);
    checkXMLAttributes();
    return xmlAttrs.getValue(string) != null;
  }

  private void checkXMLAttributes() {
    if (xmlAttrs == null)
      throw new IllegalStateException(
          "Bug in class " + builder.getClass().getName() + ": XML attributes must be cloned if accessed outside the scope of method init()."
              + " See method IXSBuilder#mustCloneAttributes()");
  }

  @Override
  public String getAttribute(String qName, String defaultValue) {
    if (hasAttribute(qName)) return getAttribute(qName);
    return defaultValue;
  }

  @Override
  public boolean getBooleanAttribute(String qName) {
    // Only a case-insensitive 'true' gives true; values such as 'yes' or '1' give false.
    return "true".equalsIgnoreCase(getAttribute(qName));
  }

  @Override
  public boolean getBooleanAttribute(String qName, boolean defaultValue) {
    return hasAttribute(qName) ? getBooleanAttribute(qName) : defaultValue;
  }

  @Override
  public int getIntAttribute(String qName) {
    return ParseUtils.parseInt(getAttribute(qName));
  }

  @Override
  public double getDoubleAttribute(String qName) {
    return Double.parseDouble(getAttribute(qName));
  }

  @Override
  public int getIntAttribute(String qName, int defaultValue) {
    if (hasAttribute(qName))
      return getIntAttribute(qName);
    return defaultValue;
  }

  @Override
  public short getShortAttribute(String qName) {
    String s = getAttribute(qName);
    // A lowercase 0x prefix selects hexadecimal, so '0x7f' gives 127. Results outside -32768 to
    // 32767, such as '0xffff', raise NumberFormatException.
    if (s.startsWith("0x")) return Short.parseShort(s.substring(2), 16);
    return Short.parseShort(s);
  }

  @Override
  public short getShortAttribute(String qName, short defaultValue) {
    if (hasAttribute(qName))
      return getShortAttribute(qName);
    return defaultValue;
  }

  @Override
  public char getCharAttribute(String qName) {
    String s = getAttribute(qName);
    // Only the first character is kept, so 'abc' yields 'a'.
    if (s.isEmpty()) throw new IXSParseException("Unable to retrieve character from empty string");
    return s.charAt(0);
  }

  @Override
  public char getCharAttribute(String qName, char defaultValue) {
    if (hasAttribute(qName))
      return getCharAttribute(qName);
    return defaultValue;
  }

  @Override
  public IXSBuilder<?> getBuilder() {
    return builder;
  }

  @Override
  public Iterable<String> attributes() {
    if (attrMap != null) return attrMap.keySet();

    return new Iterable<String>() {
      @Override
      public Iterator<String> iterator() {
        return attributeNames();
      }
    };
  }

  @Override
  public Iterator<String> attributeNames() {
    if (attrMap != null) return attrMap.keySet().iterator();

    // Without a copied map, names are read by index from the raw SAX attributes on each call.
    return new Iterator<String>() {

      protected int i = 0;

      @Override
      public boolean hasNext() {
        return i < xmlAttrs.getLength();
      }

      @Override
      public String next() {
        return xmlAttrs.getQName(i++);
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }

    };
  }

  public void characters(char[] ch, int start, int length) {
    builder.characters(this, ch, start, length);
  }

  @Override
  public void setAttribute(String name, String value) {
    if (name == null)
      throw new NullPointerException("null attribute name");
    if (attrMap == null)
      initAttributeMap();
    attrMap.put(name, value);
  }

  private void initAttributeMap() {
    // Rejecting a second build means setAttribute only creates the map when none exists, and
    // values already set are never overwritten by a rebuild.
    if (attrMap != null)
      throw new IllegalStateException("Attribute map already initialized");
    attrMap = new LinkedHashMap<>();
    for (int i = 0; i < xmlAttrs.getLength(); i++) {
      // Names are always evaluated through the resolver, while values go through evaluate and its
      // flags. Names that begin with ':' after evaluation are left out of the map.
      String key = variables.evaluate(xmlAttrs.getQName(i));
      if (!key.startsWith(":")) {
        String value = evaluate(xmlAttrs.getValue(i));
        attrMap.put(key, value);
      }
    }
  }

  private String evaluate(String value) {
    // Both this context's inherited flag and the builder's own flag must allow evaluation;
    // otherwise the raw text is kept.
    if (evaluateVariables && this.builder.mustEvaluateVariables())
      return variables.evaluate(value);
    else
      return value;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getAttributeCount() {
    if (attrMap != null)
      return attrMap.size();
    else
      return xmlAttrs.getLength();
  }

  @Override
  public Locator getLocator() {
    return locator;
  }

  @Override
  public String getLocation() {
    return locator.getSystemId() + " line " + locator.getLineNumber() + " column " + locator.getColumnNumber();
  }

  @Override
  public Object get(String key) {
    if (userData != null) return userData.get(key);
    return null;
  }

  @Override
  public void put(String key, Object value) {
    if (userData == null)
      userData = new HashMap<>();
    userData.put(key, value);
  }

  @Override
  public Iterator<Object> objects() {
    if (objectList != null) return new ReadOnlyIterator<>(objectList.iterator());
    return Empty.ITERATOR;
  }

  @Override
  public String getRelativeURI(String path) {
    // A path beginning with the file separator or containing ':', as a URI or drive letter does,
    // is returned unchanged.
    if (path.startsWith(File.separator) // Unix-style absolute path
        || path.indexOf(':') != -1) // URI
      return path;
    if(locator == null || locator.getSystemId() == null) {
      return path;
    } else {
      // The path is joined to the directory of the document's system id and kept only if that file
      // exists. With system id /docs/main.xml and path inc.xml, /docs/inc.xml is returned when it
      // exists and inc.xml otherwise.
      int pos = locator.getSystemId().lastIndexOf(File.separator);
      if(pos == -1) {
        return path;
      } else {
        // resolve against the directory of the current document
        String newPath = locator.getSystemId().substring(0, pos + 1) + path;
        if (new File(newPath).exists()) return newPath;
      }
    }
    return path;
  }

  /**
   * After this, reads that fall back to the raw attributes throw IllegalStateException from
   * checkXMLAttributes.
   */
  void invalidateXMLAttributes() {
    xmlAttrs = null;
  }

  @Override
  public void setName(String name) {
    this.name = Check.notNull("name", name);
  }

  @Override
  public Properties getVariables() {
    // Only a PropertiesResolver exposes its properties; any other resolver, or none, gives null.
    if (variables instanceof PropertiesResolver)
      return ((PropertiesResolver) variables).getProperties();
    return null;
  }

  @Override
  public VariableResolver getVariablesResolver() {
    return variables;
  }

  @Override
  public ListMap<String, Object> getAllObjects() {
    return objectMap;
  }

  public void objectCreated(String name, Object object) throws Exception {
    // Null results are dropped unless the builder accepts them. Storing happens before the builder
    // callback, so the child is already visible through getObjects there.
    if (object == null && !builder.acceptNullObjects())
      return;
    if (builder.mustStoreObjects())
      storeObject(name, object);
    builder.objectCreated(this, name, object);
  }

  @Override
  public Object getParentObject(int level) {
    // Level 0 is this context's object as held by its builder, which must be an AbstractBuilder.
    // Level 2 walks up two parents and asks the grandparent for its level 0.
    if (level < 0) throw new IllegalArgumentException("level < 0: " + level);
    if (level == 0) return ((AbstractBuilder<?>) builder).get(this);
    else return getParent().getParentObject(level - 1);
  }

  @Override
  public Properties asProperties() {
    Properties info = new Properties();
    importAttributes(info);
    return info;
  }

  @Override
  public void importAttributes(HasProperties info) {
    importAttributes(info.getProperties());
  }

  @Override
  public void importAttributes(Properties map) {
    Iterator<String> it = attributeNames();
    while (it.hasNext()) {
      String key = it.next();
      map.put(key, getAttribute(key));
    }
  }

  @Override
  public void checkSetAttributes(int minCount, int maxCount, String... attributes) {
    // Counts how many of the given names are present. With minCount 1, maxCount 1 and both 'a' and
    // 'b' set, the count of 2 raises 'More than 1'.
    int count = 0;
    for (String attr : attributes) {
      if (hasAttribute(attr)) ++count;
    }
    if (count > maxCount)
      throw new IllegalArgumentException("More than " + maxCount + " attributes set among " + Arrays.toString(attributes));
    if (count < minCount)
      throw new IllegalArgumentException("Less than " + minCount + " attributes set among " + Arrays.toString(attributes));
  }

  @Override
  public String getText() {
    // The text is resolved through the resolver whatever the evaluation flags say; without
    // collected characters the result is an empty string.
    StringBuilder buf = (StringBuilder) get("ixs.chars");
    if (buf == null) return "";
    return variables.evaluate(buf.toString());
  }

  public boolean isIgnored() {
    return ignored;
  }

  @Override
  public String toString() {
    return "HandlerContext[" + name + "]@" + Integer.toHexString(hashCode());
  }
}
