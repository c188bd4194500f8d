package com.dorsavia.atx;

/**
 * An interface that is called when events occur.
 * 
 */
public interface ATXHandler {

	/**
	 * Called when an element starts.
	 * 
	 * @param uri
	 *            the uri of the file the element occurs in. May be null
	 * @param local
	 *            the local name of the element
	 * @param qname
	 *            the qualified name of the element
	 * @param attrs
	 *            the attributes of the element
	 */
    void startElement(String uri, String local, String qname, Attributes attrs) throws Exception;

	/**
	 * Called when an element ends.
	 * 
	 * @param uri
	 *            the uri of the file the element occurs in. May be null
	 * @param local
	 *            the local name of the element
	 * @param qname
	 *            the qualified name of the element
	 */
    void endElement(String uri, String local, String qname) throws Exception;

    /**
     * Called when text occurs
     *
     * @param text
     */
    void characters(String text) throws Exception;

}
