/*
 * Parses XML from files, streams and strings into DOM documents, serializes elements and documents
 * back to text, and offers helpers to query by XPath, walk, move and read element content. Every
 * parse and newDocument call goes through a per-thread DocumentBuilder created lazily from a
 * factory supplied by SecureXMLUtils. String serialization uses a lazily created
 * TransformerFactory, and prettyPrint uses the DOM Level 3 Load/Save serializer instead. Most
 * checked failures are rethrown unchecked through ExceptionUtils.asRuntime, so callers need no
 * throws clauses.
 */
package com.dorsavia.util.dom;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.xml.SecureXMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMUtils {

	private static final Log log = Logging.get(DOMUtils.class);
	/**
	 * Created by the first thread that needs a builder, then reused by every thread afterwards;
	 * each thread still gets its own builder from it.
	 */
	private static DocumentBuilderFactory builderFactory = null;
	private static TransformerFactory transformerFactory = null;
	/**
	 * DocumentBuilder instances are not required to be thread-safe, so each thread keeps one
	 * builder and reuses it for all of its parse and newDocument calls.
	 */
	private final static ThreadLocal<DocumentBuilder> REUSABLE_BUILDER = new ThreadLocal<DocumentBuilder>() {
		@Override
		protected DocumentBuilder initialValue() {
			try {
				if (builderFactory == null)
					builderFactory = SecureXMLUtils.newDocumentBuilderFactory();
				return builderFactory.newDocumentBuilder();
			} catch (Exception ex) {
				// A factory or configuration failure surfaces as an unchecked exception from
				// REUSABLE_BUILDER.get(), so every caller of documentBuilder() can throw it.
				throw ExceptionUtils.asRuntime(ex);
			}
		}
	};
	static DocumentBuilder documentBuilder()
	{
		return REUSABLE_BUILDER.get();
	}
	
	public static Document newDocument()
	{
		return documentBuilder().newDocument();
	}
	private static Document documentParse(InputStream is) throws SAXException,IOException
	{
		// The system id is null, so the parsed document has no base URI against which relative
		// references could be resolved.
		return documentBuilder().parse(is,null);
	}

	public static String toXMLString(Element node)
	{
		return toXMLString(node,null);
	}
	/**
	 * Imports a deep copy into a fresh document and optionally renames the copy's root with no
	 * namespace, so the source element and its document are never modified.
	 */
	public static String toXMLString(Element node,String name)
	{
		try
		{
			// This check runs inside the try block, so the exception passes through
			// ExceptionUtils.asRuntime like every other failure.
			if( node == null )
				throw new NullPointerException("Null node");
			Document doc = documentBuilder().newDocument();
			// The element belongs to another document; appending it directly would raise
			// WRONG_DOCUMENT_ERR, so it is imported first.
			Node n = doc.importNode(node,true);
			if( name != null )
				doc.renameNode(n, null, name);
			doc.appendChild(n);
	    	return toXMLString(doc);
		}
		catch(Exception ex)
		{
			throw ExceptionUtils.asRuntime(ex);
		}
	}
	
	/**
	 * A new Transformer is built on each call because Transformer objects are not thread-safe;
	 * output has no XML declaration and is indented.
	 */
	public static String toXMLString(Document doc)
    {
		try
		{
			if( transformerFactory == null )
				transformerFactory = SecureXMLUtils.newTransformerFactory();
	    	Transformer trans = transformerFactory.newTransformer();
	    	trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,  "yes");
	    	trans.setOutputProperty(OutputKeys.INDENT, "yes");
	    	StringWriter writer = new StringWriter();
	    	// Locking the document keeps two serializations of the same document from running at
	    	// once; it only excludes other code that also locks on this document.
	    	synchronized( doc ) {
	    		trans.transform(new DOMSource(doc), new StreamResult(writer));
	    	}
	    	// The trim strips the leading and trailing whitespace left by indentation.
	    	return writer.toString().trim();
		}
		catch(Exception ex)
		{
			throw ExceptionUtils.asRuntime(ex);
		}
    }
	public static Document open(String file)
	{
		// Try-with-resources closes the file stream once parsing finishes or fails.
		try( InputStream is = Files.open(file) ) {
			return documentParse( is );
		}
		catch(Exception ex)
		{
			throw ExceptionUtils.asRuntime(ex);
		}
	}
	/**
	 * Unlike open, this does not close the stream; the caller still owns it.
	 */
	public static Document read(InputStream in)
	{
		try {
			return documentParse(in);
		}
		catch(Exception ex)
		{
			throw ExceptionUtils.asRuntime(ex);
		}
	}
	public static Document open(File file)
	{
		try( InputStream is = Files.open(file) ) {
			return documentParse( is );
		}
		catch(Exception ex)
		{
			throw ExceptionUtils.asRuntime(ex);
		}
	}

	public static Document parseXML(String xml)
	{
		try {
			// The string is read as already-decoded characters through a StringReader.
			return documentBuilder().parse( new InputSource(new StringReader(xml)) );
		}
		catch(Exception ex)
		{
			throw ExceptionUtils.asRuntime(ex);
		}
	}
	/**
	 * Collects only direct element children in document order, skipping text and comments; unlike
	 * getChild and removeChild, it does not search deeper descendants.
	 */
	public static Collection<Element> getChildElements(Element el)
	{
		ArrayList<Element> res = new ArrayList<Element>();
		NodeList list = el.getChildNodes();
		for( int i = 0 ; i < list.getLength() ; i++ )
		{
			Node item = list.item(i);
			if( item.getNodeType() == Node.ELEMENT_NODE )
				res.add((Element)item);
		}
		return res;
	}
	public static Element[] findElements(Document doc,String expr)
	{
		return findElements0(doc,expr);
	}
	public static Element[] findElements(Element el,String expr)
	{
		// Turns an absolute path into one relative to el: "/item" becomes "./item", which matches
		// el's own children, and "//item" becomes ".//item", which matches el's descendants rather
		// than the whole document.
		if( expr.startsWith("/") )
			expr = "."+expr;
		return findElements0(el,expr);
	}
	private static Element[] findElements0(Object doc,String expr)
	{
		try
		{
			// A fresh XPath object is made per call because XPath instances are not thread-safe.
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList list = (NodeList) xpath.compile(expr).evaluate(doc, XPathConstants.NODESET);
			return toArray( list );
		}
		catch(Exception ex)
		{
			throw ExceptionUtils.asRuntime(ex);
		}
	}
	public static Element[] toArray(NodeList list)
	{
		ArrayList<Element> res = new ArrayList<Element>();
		for( int i = 0 ; i < list.getLength() ; i++ )
		{
			// Each node is cast to Element, so an expression that selects attributes or text nodes
			// ends in a ClassCastException.
			res.add((Element) list.item(i));
		}
		return res.toArray( new Element[0] );
	}
	public static Element removeChild(Element el,String name)
	{
		// getElementsByTagName matches descendants at any depth, so the match is removed from its
		// actual parent rather than from el; with two or more matches, nothing is removed.
		NodeList nodes = el.getElementsByTagName(name);
		switch( nodes.getLength() )
		{
			case 0 : 
				return null;
			case 1 : 
				return (Element) nodes.item(0).getParentNode().removeChild( nodes.item(0) );
			default : 
				throw new RuntimeException("More than 1 child found with name '"+name+"'");
		}
	}
	public static String getAttr(Element e,String attr)
	{
		// getAttribute returns an empty string when the attribute is absent, so both a missing and
		// an empty attribute throw here.
		String value = e.getAttribute(attr);
		if( value.isEmpty() )
			throw new IllegalArgumentException("No '"+attr+"' attribute in "+DOMUtils.toXMLString(e).trim() );
		return value;
	}
	public static void moveNodes(Element from,Element to)
	{
		// Attributes are moved first, leaving from without them; child nodes are then copied, and
		// the originals stay in from.
		moveNodes(from,to,from.getAttributes());
		moveNodes(from,to,from.getChildNodes());
	}
	/**
	 * Copy the nodes of a NodeList into the document of the target element
	 */
	private static void moveNodes(Element from,Element to,NodeList list) 
	{
		// importNode copies rather than moves, so the live child list of from never shrinks and
		// index i stays valid; the copies go after any children to already has.
		for( int i = 0 ; i < list.getLength() ; i++ )
		{
			to.appendChild( to.getOwnerDocument().importNode(list.item(i), true) );
		}
	}
	/**
	 * Move attributes from one element to another
	 */
	private static void moveNodes(Element from,Element to,NamedNodeMap list) 
	{
		// the map is live and shrinks as attributes are removed, so walk it backwards
		for( int i = list.getLength() - 1 ; i >= 0 ; i-- )
		{
			// Each attribute is removed from the source before it is set on the target, using its
			// name and value only.
			Attr attr = from.getAttributeNode(list.item(i).getNodeName());
			from.removeAttribute(attr.getName());
			to.setAttribute(attr.getName(), attr.getValue());
		}
	}
	/**
	 * Serialize an XML Document with indentation.
	 * @return String: XML Document in indented String format 
	 */
	public static String prettyPrint(Document doc){

		// Requires DOM Load/Save 3.0, Core 2.0 and a settable format-pretty-print parameter, and
		// throws otherwise. Unlike toXMLString, the output keeps the serializer's XML declaration
		// and is not trimmed.
		DOMImplementation dom = doc.getImplementation();
		if (dom.hasFeature("LS", "3.0") && dom.hasFeature("Core", "2.0")){    
			DOMImplementationLS ls = (DOMImplementationLS)dom.getFeature("LS", "3.0");
			LSSerializer ser = ls.createLSSerializer();

			DOMConfiguration config = ser.getDomConfig();
			if (config.canSetParameter("format-pretty-print", Boolean.TRUE)){
				ser.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);

				LSOutput output = ls.createLSOutput();
				// Because the output is a character stream, the encoding only affects what the XML
				// declaration states.
				output.setEncoding("UTF-8");
				StringWriter sw = new StringWriter();
				output.setCharacterStream(sw);

				ser.write(doc, output);

				return sw.toString();
			}          
			throw new RuntimeException("DOMConfiguration 'format-pretty-print' parameter isn't settable.");
		}           
		throw new RuntimeException("DOM 3.0 LS and/or DOM 2.0 Core not supported.");
	}
	public static void add(Element el,String childName,String attrName,String attrValue)
	{
		// The new child goes after el's existing children and carries exactly one attribute.
		Element c = el.getOwnerDocument().createElement(childName);
		c.setAttribute(attrName,attrValue);
		el.appendChild(c);
	}
	public static Properties asProperties(Element el)
	{
		return toProperties( el , new Properties() ) ;
	}
	/**
	 * Copies each attribute of e as a name/value pair into info, overwriting any same-named key,
	 * and returns the same Properties object.
	 */
	public static Properties toProperties( Element e , Properties info ) {
		NamedNodeMap nn = e.getAttributes();
		for( int i = 0 ; i < nn.getLength() ; i++ ) {
			String name = nn.item(i).getNodeName();
			String val =  nn.item(i).getNodeValue();
			info.put( name , val );
		}
		return info;
	}
	public static Element getChild(Element el,String tag)
	{
		// Searches descendants at any depth; several matches only log a warning and return null,
		// so a null result means either missing or ambiguous, unlike removeChild, which throws.
		NodeList nl = el.getElementsByTagName(tag);
		switch( nl.getLength() )
		{
			case 0 : return null ;
			case 1 : return (Element)nl.item(0) ;
			default : 
				log.warn("Found more than one %s element in %s",tag,el);
				return null ;
		}
	}
}
