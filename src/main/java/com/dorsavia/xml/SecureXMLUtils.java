/*
 * Builds JAXP parser and transformer factories that refuse external resources. The SAX reader and
 * the DOM factory both get secure processing turned on and external general entities, external
 * parameter entities and external DTD loading turned off. The transformer factory is denied
 * external DTD and stylesheet access instead. Each call returns a new instance, so a caller can
 * change its copy without affecting any other caller.
 */
package com.dorsavia.xml;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** XML factories that neither resolve external entities nor load external DTDs. */
public final class SecureXMLUtils {
    /**
     * These feature URIs go to setFeature on both parser factories; the DOM factory reports a
     * feature it does not support as ParserConfigurationException, which newDocumentBuilderFactory
     * rethrows unchecked.
     */
    private static final String GEN = "http://xml.org/sax/features/external-general-entities";
    private static final String PAR = "http://xml.org/sax/features/external-parameter-entities";
    private static final String DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    private SecureXMLUtils() {
    }

    public static XMLReader newXmlReader() throws SAXException {
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature(GEN, false);
            f.setFeature(PAR, false);
            f.setFeature(DTD, false);
            return f.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException e) {
            // Wrapped so that callers only deal with the declared SAXException; the SAX-specific
            // feature exceptions from setFeature are already SAXExceptions and pass through as
            // they are.
            throw new SAXException(e);
        }
    }

    public static DocumentBuilderFactory newDocumentBuilderFactory() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setFeature(GEN, false);
            f.setFeature(PAR, false);
            f.setFeature(DTD, false);
            // XInclude elements are left unprocessed, and entity references stay as nodes in the
            // tree instead of being expanded.
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            return f;
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static TransformerFactory newTransformerFactory() {
        TransformerFactory f = TransformerFactory.newInstance();
        // An empty value permits no protocol, so any reference to an external DTD or stylesheet
        // during a transformation fails instead of being fetched.
        f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        f.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return f;
    }
}
