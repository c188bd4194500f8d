/*
 * Builds an object tree from SAX events by giving each element to a builder. startElement pushes a
 * HandlerContext for the element onto a stack. The root element uses the base builder, and every
 * other element gets a sub-builder chosen through the current context. characters sends text to
 * the top context. endElement finishes the top context, pops it, and passes its object to the
 * parent through objectCreated; when the root is popped, its object becomes the value returned by
 * get(). The variable resolver drives the ':if' attribute and is handed to every new context.
 * Builder failures are rethrown as SAXParseExceptions that carry the locator's position.
 */
package com.dorsavia.ixs.parse;

import com.dorsavia.ixs.parse.builders.NullBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.PropUtils;
import com.dorsavia.util.Python;
import com.dorsavia.util.appctx.AppContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds objects by delegating each element to an IXS builder,
 * keeping a stack of handler contexts.
 */
public class IXSHandler<T> extends DefaultHandler {


	/**
	 * With no InputSource, logErrorContext never prints the surrounding source lines.
	 */
	public IXSHandler(IXSBuilder<T> base) {
		this(base, null);
	}

	public IXSHandler(IXSBuilder<T> base, InputSource src) {
		// The base builder is required, and a null one fails at once rather than at the root
		// element.
		if (base == null)
			throw new NullPointerException();
		this.stack = new LinkedList<HandlerContext>();
		this.base = base;
		this.src = src;
	}

	/**
	 * Used only for debug output: attributes a=1 and b=2 give " a=1 b=2".
	 */
	private static StringBuilder str(Attributes att) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < att.getLength(); i++)
			s.append(' ').append(att.getQName(i)).append('=').append(att.getValue(i));
		return s;
	}

	public InputSource resolveEntity(String publicId, String systemId)
			throws IOException, SAXException {
		log.info("Resolve entity %s, %s", publicId, systemId);
		return super.resolveEntity(publicId, systemId);
	}

	@Override
	public void startElement(final String uri, final String localName,
			final String qName, final Attributes attributes)
			throws SAXException {
		if (log.isDebugEnabled())
			debug(level, "<", qName, PropUtils.hidePasswords(str(attributes).toString(), " ", null), ">");
		level++;
		if (current != null)
			current.invalidateXMLAttributes();
		try {
			// An empty stack means this is the root element: it gets the base builder directly,
			// with no ':if' or 'builder' attribute handling.
			if (stack.size() == 0) {
				HandlerContext ctx = new HandlerContext(null, base, qName, attributes, locator, variables, false);
				stack.add(ctx);
				current = ctx;
			} else {
				// The parent's builder creates the child context and marks it ignored when the
				// ignore instance was chosen, so getSubBuilder then ignores that element's
				// descendants too.
				IXSBuilder<?> builder = getSubBuilder(qName, attributes); /* here we
                                                                 * choose the
                                                                 * sub-builder */
				HandlerContext ctx = ((AbstractBuilder) current.getBuilder()).newContext(current, builder, qName, attributes, locator, variables, (builder == IgnoreBuilder.INSTANCE));
				stack.add(ctx);
				current = ctx;
			}
		} catch (Exception ex) {
			// Any failure, including a missing builder, reaches the parser as a SAXParseException.
			throw convertException(ex);
		}
	}

	/**
	 * Shared singleton that startElement recognises by identity to mark a context as ignored.
	 */
	static class IgnoreBuilder extends NullBuilder {
		static final IgnoreBuilder INSTANCE = new IgnoreBuilder();

	}


	/**
	 * The first non-null source wins, in this order: ignored parent, false ':if', allowed
	 * 'builder' class, IXS extension by name, parent builder, then an IXSHelper object.
	 */
	private IXSBuilder<?> getSubBuilder(String qName, Attributes attrs) throws Exception {
		IXSBuilder<?> builder;
		if (current.isIgnored())
			return IgnoreBuilder.INSTANCE;


		String _if = attrs.getValue(":if");
		if (_if != null) {
			if (!evalIf(_if))
				return IgnoreBuilder.INSTANCE;
		}


		IXSBuilder currentBuilder = current.getBuilder();
		// A 'builder' attribute that the parent does not allow to override is dropped with a debug
		// message, and the normal lookup continues.
		String className = attrs.getValue("builder");
		if (className != null)
			if(currentBuilder.allowsBuilderOverride(qName))
				builder = tryInstanciateBuilder(className);
			else {
			 builder = null;
				if (log.isDebugEnabled())
					log.debug("Default builder can't be overridden. Element = " + qName + " builder = " + className);
			}
				else
			builder = null;
		if(builder == null && currentBuilder.mustEvaluateIXSExtensions())
			builder = AbstractBuilder.getIXSBuilder(qName);
				if (builder == null)
			builder = currentBuilder.getSubBuilder(current, qName, attrs);
				if (builder == null && current.get() instanceof IXSHelper)
			builder = ((IXSHelper)current.get()).getSubBuilder(current,qName);

		// The IllegalArgumentException is turned into a SAXParseException by startElement.
		if (builder == null)
			throw new IllegalArgumentException("Cannot parse <" + qName + "> under <" + current.getName() + ">: no builder registered in " + current.getBuilder());


		// The parent's AppContext is copied only into builders that have none, so an AppContext
		// the builder already holds is kept.
		AppContext appContext = currentBuilder.getAppContext();
		if (appContext != null && builder.getAppContext() == null)
			builder.withContext(appContext);
		return builder;

	}


	/**
	 * A leading '!' inverts the result; the value resolves to true unless it is empty or "false"
	 * in any case. For example, an unset variable resolves to "", so ':if' is false and ':if="!x"'
	 * is true.
	 */
	private boolean evalIf(String instr) {
		instr = instr.trim();
		boolean invert = false;
		if (instr.startsWith("!")) {
			instr = instr.substring(1);
			invert = true;
			log.warn("The :if='!" + instr + "' notation is deprecated. From fmk 8.4, use <:if isfalse='" + instr + "'>...</:if>");
		} else
			log.warn("The :if='" + instr + "' notation is deprecated. From fmk 8.4, use <:if isset='" + instr + "'>...</:if>");
		String s = variables.resolve(instr.trim(), "");
		boolean res = (s.length() > 0)
				&& !s.equalsIgnoreCase("false");
		return res ^ invert;
	}




	private static String getLocation(Locator locator) {
		return locator.getSystemId() + ", line " + locator.getLineNumber() + ", column " + locator.getColumnNumber();
	}

	/**
	 * Encoding is read only if the locator is a Locator2; otherwise the ClassCastException is
	 * caught and shown only at debug level.
	 */
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
		try {
			base.encoding(((Locator2)locator).getEncoding());
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("Unable to retrieve XML encoding: " + e.getMessage());
		}
	}

	/**
	 * Any Throwable from loading or constructing the class is logged and replaced by a plain
	 * Exception.
	 */
	private IXSBuilder<?> tryInstanciateBuilder(final String className)
			throws Exception {
		try {
			Class<?> c = Class.forName(className);
			return (IXSBuilder) c.newInstance();
		} catch (Throwable t) {
			log.error("Builder instanciation error", t);
			throw new Exception("Could not instanciate builder '" + className + "': ");
		}
	}

	private static final Log log = Logging.deferred(IXSHandler.class);
	private static final String INDENT = "    ";

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Decrementing before logging gives the closing tag the same indentation as its opening
		// tag.
		level--;
		if (log.isDebugEnabled())
			debug(level, "</", qName, ">");
		HandlerContext last = current;
		try {
			last.finish();
			// If a parent remains, it becomes current again and receives the child's name and
			// object. If the root was popped, its object is stored as the result.
			if (stack.size() > 0) {
				stack.removeLast();
				if (stack.size() > 0) {
					current = stack.getLast();
					if (log.isDebugEnabled())
						debug(level, "  ^-- ", last.get());
					current.objectCreated(last.getName(),last.get());
				} else {
					returnValue = (T) last.get();
				}

			}
		} catch (Exception ex) {
			throw convertException(ex);
		}
	}

	/**
	 * Indents by 'level' copies of INDENT, so depth 0 has no indent and depth 2 has eight spaces.
	 */
	private static void debug(int level, Object... objs) {
		StringBuilder sb = new StringBuilder();
		for (int i = level - 1; i >= 0; i--)
			sb.append(INDENT);
		for (Object s : objs)
			sb.append(s);
		log.debug(sb);
	}

	/**
	 * Reports the root cause as "ClassName: message" plus the location when a systemId is known,
	 * and keeps the cause's stack trace. It returns the exception so that callers can write
	 * 'throw'.
	 */
	public SAXParseException convertException(Exception e)
			throws SAXParseException {
		if(log.isDebugEnabled())
			log.debug("converting exception " + e, e);
		logErrorContext(e.getMessage());
		Throwable cause = ExceptionUtils.getOriginalCause(e);
		String msg = cause.getClass().getName() + ": " + cause.getMessage();
		if(locator!=null && locator.getSystemId() != null)
			msg += " in "+getLocation(locator);
		SAXParseException ex = new SAXParseException(msg, locator);
		ex.setStackTrace(cause.getStackTrace());
		return ex;
	}


	private static String createContextString(Locator locator, String uri) {
		try {
			StringBuilder s = new StringBuilder();
			// A URI with no ':' is treated as a file path.
			if (uri.indexOf(':') == -1)
				uri = "file:" + uri;
			URL url_ = new URL(uri);
			URLConnection con = url_.openConnection();
			Reader r = new InputStreamReader(con.getInputStream());
			try {
				BufferedReader br = new BufferedReader(r);
				int linesLeft = locator.getLineNumber();
				while (linesLeft-- > 0) {
					String l = br.readLine();
					// If the source is shorter than the reported line, the lines gathered so far
					// are returned with no caret.
					if (l == null)
						return s.toString();
					if (linesLeft < 5)
						s.append(l).append('\n');
				}
			} finally {
				r.close();
			}
			for (int i = locator.getColumnNumber(); i > 1; i--)
				s.append(' ');
			s.append('^');
			return s.toString();
		} catch (Exception e) {
			if (log.isDebugEnabled())
				log.debug("Error while creating error string", e);
			return "(error while trying to generate context string)";
		}
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		current.characters(ch,start,length);
	}

	private IXSBuilder<?> base;
	private HandlerContext current;
	private LinkedList<HandlerContext> stack;
	private T returnValue;
	private int level;
	private Locator locator;
	private VariableResolver variables = DummyVariableResolver.INSTANCE;

	public T get() {
		return returnValue;
	}

	/**
	 * Replaces any earlier resolver with one backed by these properties.
	 */
	public void setVariables(Properties context) {
		variables = new PropertiesResolver(context);
	}
	public void setVariableResolver(VariableResolver res) {
		variables = Python.or(res, DummyVariableResolver.INSTANCE);
	}
	private final InputSource src;

	/**
	 * error and fatalError only log; neither one rethrows the exception.
	 */
	public void error(SAXParseException e) {
		if(log.isDebugEnabled())
			log.debug("SAX error: "+e, e);
		logErrorContext(null);
	}

	public void fatalError(SAXParseException e) {
		if(log.isDebugEnabled()	)
			log.debug("SAX fatal error: "+e, e);
		logErrorContext(null);
	}

	/**
	 * Needs a locator and a systemId, because the context lines are re-read from that source.
	 */
	private void logErrorContext(String msg) {
		if(locator != null && src != null && src.getSystemId() != null) {
			log.error("Error while parsing document "+getLocation(locator)
					+(msg != null ? ": " + msg : "")+"\n"
					+ createContextString(locator, src.getSystemId()));
		}
	}

	/** Pushes the given context onto the stack and makes it the current one. */
	void setRootContext(HandlerContext ctx) {
		stack.add(ctx);
		current = ctx;
	}
}
