package com.dorsavia.ixs.parse;

import com.dorsavia.util.HasProperties;
import com.dorsavia.util.ListMap;
import com.dorsavia.util.appctx.AppContext;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Locator;

/**
 * Object transmitted between a builder and the handler.
 * It represents the scoped parsing context, we can only gain
 * informations from the current node and the parent's (only parent)
 * For builders needing to buil over several nodes, decks are provided to
 * check stacks and to manage them.
 */
public interface IXSReadContext {  

  public AppContext getAppContext();
  public String getObjectName();
  public int getObjectCount();
  public int getObjectCount(String name);

  public Object getObject(String key);
  public boolean hasObject(String name);

  public String getAttribute(String name);
  public Iterator<String> attributeNames();
  public int getAttributeCount();


  /**
   * Only the direct parent is reachable from a context, not further ancestors.
   */
  public IXSReadContext getParent();
  public Object getParentObject(int index);

  public boolean hasAttribute(String name);
  public String getAttribute(String name, String defaultValue);
  public boolean getBooleanAttribute(String name);
  public int getIntAttribute(String name);
  public double getDoubleAttribute(String name);
  public int getIntAttribute(String name, int defaultValue);
  public short getShortAttribute(String name);
  public short getShortAttribute(String name,short defaultValue);
  public char getCharAttribute(String name);
  public char getCharAttribute(String name,char defaultValue);
  /**
   * IfBuilder and IncludeBuilder take the parent's builder from here to rebuild captured XML as if
   * it were written inline in the parent.
   */
  public IXSBuilder<?> getBuilder();
  public void setAttribute(String name, String value);
  public String getName();
  public List getObjects(String name);
  public boolean getBooleanAttribute(String name, boolean defaultValue);
  public Locator getLocator();
  public String getLocation();
  public void put(String key, Object value);
  public Object get(String key);

  /** Retrieves an iterator over all objects, regardless of name. */
  public Iterator<Object> objects();

  /**
   * The object built for this element; the handler passes it to the parent when the element ends
   * and returns the root's as the parse result.
   */
  public Object get();
  public String getRelativeURI(String uri);

  public Properties getVariables();

    public ListMap<String,Object> getAllObjects();
  public Iterable<String> attributes();

  public String getAttributeName(int i);

  public String getAttribute(int i);

  public void importAttributes(Properties props);
  public void importAttributes(HasProperties source);

  public void storeObject(String name, Object object) throws Exception;

  public void checkSetAttributes(int min,int max,String ...names);


  public Properties asProperties();

  /**
   * ImportBuilder renames its context to its 'into' target so the parent receives the imported
   * object under that name.
   */
  public void setName(String name);

  /** Builds an XML string representing the union or ALL subtree and attributes
  usefull for preserving xml trees
  */
  public String toXML();

  public String getText();

  /**
	 Returns the variable resolver registered in this parsing context.
	 Beware of what you do with this.
	 */
	public VariableResolver getVariablesResolver();

}
