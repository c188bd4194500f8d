package com.dorsavia.ixs.parse;

import com.dorsavia.atx.util.ATX2XML;
import com.dorsavia.ixs.parse.builders.meta.MetaBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ReflectUtils;
import com.dorsavia.xml.SecureXMLUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Properties;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Top-level class for IXSX file parsing. Various parsing methods, taking as
 * input either file URL, raw strings or streams.
 */
public class IXS {

	private static final Log log = Logging.deferred(IXS.class);

	private static boolean saxVersionLogged = false;

  private IXS() {
    // New instance not allowed
  }

  /**
   * Parse an XML document using the specified builder (no variables).
   * 
   * @param <T>
   *          Instance class
   * @param sourceFile
   *          XML file
   * @param builder
   *          IXS builder
   * @return built object
   * @throws SAXException
   *           if any SAX error occurs during processing.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static <T> T parse(String sourceFile, IXSBuilder<T> builder)
      throws SAXException, IOException {
    // The cast picks this overload, since a bare null would match the Properties, VariableResolver
    // and IXSReadContext overloads alike.
    return parse(sourceFile, builder, (Properties) null);
  }
  
  /**
   * Parse a raw string to an IXS-biased class.
   * 
   * @param <T>
   *          Instance class
   * @param xml
   *          XML text
   * @param builder
   *          IXS builder
   * @return built object
   * @throws Exception
   *           if any exception occurs during processing.
   */
  public static <T> T parseStr(String xml, IXSBuilder<T> builder)
      throws Exception {
    // The text is read as characters, so the document's declared encoding does not affect decoding.
    return parse(new InputSource(new StringReader(xml)), builder, (Properties) null);
  }

  /**
   * Parse a raw string to an IXS-biased class.
   * 
   * @param <T>
   *          Instance class
   * @param xml
   *          XML text
   * @param builder
   *          IXS builder
   * @param vars
   *          variables
   * @return built object
   * @throws Exception
   *           if any exception occurs during processing.
   */
  public static <T> T parseStr(String xml, IXSBuilder<T> builder, Properties vars)
      throws Exception {
    return parse(new InputSource(new StringReader(xml)), builder, vars);
  }

  /**
   * Parse a raw string to an IXS-biased class.
   * 
   * @param <T>
   *          Instance class
   * @param buf
   *          buffer containing XML text; must be a {@code byte[]} because of encoding constraints.
   * @param builder
   *          IXS builder
   * @return built object
   * @throws Exception
   *           if any exception occurs during processing.
   */
  public static <T> T parse(byte[] buf, IXSBuilder<T> builder) throws Exception {
    return parse(new ByteArrayInputStream(buf), builder, null);
  }
  
  /**
   * Parse a raw string to an IXS-biased class.
   * 
   * @param <T>
   *          Instance class
   * @param buf
   *          buffer containing XML text; must be a {@code byte[]} because of encoding constraints.
   * @param builder
   *          IXS builder
   * @param ctx variable resolver to use
   * @return built object
   * @throws Exception
   *           if any exception occurs during processing.
   */
  public static <T> T parse(byte[] buf, IXSBuilder<T> builder, VariableResolver ctx) throws Exception {
    return parse(SecureXMLUtils.newXmlReader(), new InputSource(new ByteArrayInputStream(buf)), builder, ctx, null);
  }

  /**
   * Parse a raw string to an IXS-biased class.
   * 
   * @param <T>
   *          Instance class
   * @param buf
   *          buffer containing XML text; must be a {@code byte[]} because of encoding constraints.
   * @param offset offset where valid XML text starts
   * @param length number of bytes of valid XML text 
   * @param builder
   *          IXS builder
   * @return built object
   * @throws Exception
   *           if any exception occurs during processing.
   */
  public static <T> T parse(byte[] buf, int offset, int length, IXSBuilder<T> builder) throws Exception {
    return parse(new ByteArrayInputStream(buf, offset, length), builder, null);
  }
  
  /**
   * Parse an XML document using the specified builder and list of variables.
   * Note that the specified variables may be overriden by the content of the
   * sourceFile element.
   * 
   * @param <T>
   *          Instance class
   * @param uri
   *          XML file pathname; may be an absolute path
   * @param builder
   *          IXS builder
   * @param vars list of variables (can be {@code null})
   * @return built object
   * @throws SAXException
   *           if any SAX error occurs during processing.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static <T> T parse(String uri, IXSBuilder<T> builder, Properties vars)
      throws SAXException, IOException {
    if (log.isDebugEnabled())
      log.debug("Parsing XML document at location: " + uri);
    return parse(resource(uri, builder.getClass()), builder, vars);
  }
  
  /**
   * Parse an XML document using the specified builder and resolver.
   * 
   * @param <T>
   *          Instance class
   * @param uri
   *          XML file pathname; may be an absolute path
   * @param builder
   *          IXS builder
   * @param resolver variable resolver
   * @return built object
   * @throws SAXException
   *           if any SAX error occurs during processing.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static <T> T parse(String uri, IXSBuilder<T> builder, VariableResolver resolver)
      throws SAXException, IOException {
    if (log.isDebugEnabled())
      log.debug("Parsing XML document at location: " + uri);
    return parse(SecureXMLUtils.newXmlReader(), resource(uri, builder.getClass()), builder, resolver, null);
  }
  
  static <T> T parse(String uri, IXSBuilder<T> builder, IXSReadContext ctx)
      throws SAXException, IOException {
    if (log.isDebugEnabled())
      log.debug("Parsing (imported) XML document at location: " + uri);
    // For an imported document the importing context becomes the root, and its resolver is reused.
    return parse(SecureXMLUtils.newXmlReader(), resource(uri, builder.getClass()), builder, ctx.getVariablesResolver(), ctx);
  }
  
  static <T> T parseStr(String xml, IXSBuilder<T> builder, IXSReadContext ctx, VariableResolver res)
          throws SAXException, IOException {
    // Used to reparse a generated fragment under an existing context with a specific resolver.
    return parse(SecureXMLUtils.newXmlReader(), new InputSource(new StringReader(xml)), builder, res, ctx);
  }

  private static <T> InputSource resource(String uri, Class<?> anyClass) {
    InputSource src = new InputSource(uri);
    // A path starting with "/" is first looked up as a classpath resource of the builder's class.
    // If it is not found, the parser opens the URI itself.
    if (uri.startsWith("/")) {
      InputStream in = anyClass.getResourceAsStream(uri);
      if (in != null)
        src.setByteStream(in);
    }
    return src;
  }

  /**
   * Parse an XML document using the specified builder and list of variables.
   * Note that the specified variables may be overriden by the content of the
   * sourceFile element.
   * 
   * @param <T>
   *          Instance class
   * @param in
   *          XML stream
   * @param builder
   *          IXS builder
   * @param vars variables (can be {@code null})
   *          
   * @return built object
   * @throws SAXException
   *           if any SAX error occurs during processing.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static <T> T parse(InputStream in, IXSBuilder<T> builder,
      Properties vars) throws SAXException, IOException {
    return parse(new InputSource(in), builder, vars);
  }
  
  /**
   * Parse an XML document using the specified builder.
   * 
   * @param <T>
   *          Instance class
   * @param in
   *          XML stream
   * @param builder
   *          IXS builder
   * @return built object
   * @throws SAXException
   *           if any SAX error occurs during processing.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static <T> T parse(InputStream in, IXSBuilder<T> builder)
      throws SAXException, IOException {
    return parse(new InputSource(in), builder);
  }
  
  /**
   * Parse the specified input source using the specified builder.
   * 
   * @param <T>
   *          Instance class
   * @param source
   *          IXS input source
   * @param builder
   *          IXS builder
   * @return built object
   *
   * @throws SAXException
   *           if any SAX error occurs during processing.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static <T> T parse(InputSource source, IXSBuilder<T> builder)
      throws SAXException, IOException {
    return parse(source, builder, null);
  }

  /**
   * Parse the specified input source using the specified builder and list of variables.
   * Note that the specified variables may be overriden by the content of the
   * sourceFile element.
   * 
   * @param <T>
   *          Instance class
   * @param source
   *          IXS input source
   * @param builder
   *          IXS builder
   * @param variables variables (can be {@code null})
   * 
   * @return built object
   * @throws SAXException
   *           if any SAX error occurs during processing.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static <T> T parse(InputSource source, IXSBuilder<T> builder,
      Properties variables) throws SAXException, IOException {
    XMLReader xr = SecureXMLUtils.newXmlReader();
    return parse(xr, source, builder, variables);
  }
  
  /**
   * Parse the specified input source using the specified reader, builder and list of variables.
   * Note that the specified variables may be overriden by the content of the
   * sourceFile element.
   * 
   * @param <T>
   *          Instance class
   * @param reader
   *          XMLReader to use
   * @param source
   *          IXS input source
   * @param builder
   *          IXS builder
   * @param variables variables (can be {@code null})
   * 
   * @return built object
   * @throws SAXException
   *           if any SAX error occurs during processing.
   * @throws IOException
   *           if any IO errors occur.
   */
  public static <T> T parse(XMLReader reader, InputSource source, IXSBuilder<T> builder, Properties variables)
      throws SAXException, IOException {
    // Null properties give a null resolver, not an empty one, so contexts later skip
    // variable-driven attribute copying.
    return parse(reader, source, builder, variables == null ? null : new PropertiesResolver(variables), null);
  }

  private static boolean getFeature(XMLReader reader, String feature) {
    try { 
      return reader.getFeature(feature);
    } catch(Exception e) {
      if (log.isDebugEnabled())
        log.debug("Cannot get feature %s: %s", feature, e);
      return false;
    }
  }
  
  private static <T> T parse(XMLReader reader, InputSource source, IXSBuilder<T> builder, VariableResolver vres, IXSReadContext ctx)
      throws SAXException, IOException
  {
    // The reader implementation is logged at info level only on the first parse.
    if (!saxVersionLogged) {
      boolean locator2 = getFeature(reader, "http://xml.org/sax/features/use-locator2");
        
      @SuppressWarnings("unchecked")
      Class<? extends XMLReader> cls = (Class<? extends XMLReader>) reader.getClass();
      log.info("Using XMLReader implementation: %s (%s support locator2 feature [encoding + version], from %s).", 
         cls.getName(), (locator2 ? "does" : "does not"), ReflectUtils.getClassOrigin(cls));
      saxVersionLogged = true;
    }
    
    IXSHandler<T> handler = new IXSHandler<>(builder, source);
    handler.setVariableResolver(vres);
    // With a root context, top-level elements of this document attach to that existing context.
    if (ctx != null) handler.setRootContext((HandlerContext) ctx);
    reader.setContentHandler(handler);
    reader.setErrorHandler(handler);
    
    try {
      reader.parse(source);
    } catch(SAXParseException ex) {
        throw ex;
    }
        
    return handler.get();
  }

  /**
   * Parse an ATX document using the specified builder.
   * 
   * @param <T>
   *          Instance class
   * @param builder
   *          IXS builder
   * @param elements list of ATX elements to parse
   * @return built object
   * @throws Exception
   *           propagated Exception from callbacks
   */
  public static <T> T parseATX(IXSBuilder<T> builder, String... elements)
      throws Exception {
    // The cast selects the Properties overload for a null argument.
    return parseATX(builder, (Properties)null, elements);
  }

  /**
   * Parse an ATX document using the specified builder and list of variables.
   * Note that the specified variables may be overriden by the content of the
   * elements.
   * 
   * @param <T>
   *          Instance class
   * @param builder
   *          IXS builder
   * @param elements ATX elements to parse
   * @param variables list of variables (can be {@code null})
   *          
   * @return built object
   * @throws Exception
   *           propagated Exception from callbacks
   */
  public static <T> T parseATX(IXSBuilder<T> builder, Properties variables, String... elements)
    throws Exception
  {
    // The ATX elements are first converted to XML text, then parsed as a string.
    return parseStr(ATX2XML.toXML(elements), builder, variables);
  }

  /**
   * Parse the specified XML file with a builder obtained by parsing the given ATX instructions
   * with a {@link com.dorsavia.ixs.parse.builders.meta.MetaBuilder}.
   * 
   * @param <T> Instance class
   * @param uri XML file
   * @param metaAtx Instructions for {@link com.dorsavia.ixs.parse.builders.meta.MetaBuilder} parsing 
   * @return Obtained object
   * 
   * @throws Exception propagated exception from parsing
   */
public static <T> T metaParseAtx(String uri, String... metaAtx) throws Exception {
    // Two passes run here: the ATX instructions build a builder through MetaBuilder, and that
    // builder then parses the file.
    return parse(uri, parseATX(new MetaBuilder<T>(),metaAtx));
  }

}
