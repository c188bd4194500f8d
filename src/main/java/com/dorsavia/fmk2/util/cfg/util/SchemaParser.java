/*
 * Reads an XML schema definition into a SchemaImpl tree. Each public parse entry point locates a
 * root element from a file, an XMLConfig, bytes, a stream, or the single XPath match in a file or
 * classpath resource. It then hands that element to the private parse, which copies the schema
 * attributes and walks the child elements through parseElement. parseElement recurses into
 * <category> and <node>, and turns each <property> into a Property through addProperty and
 * PtyBuilder, filtered by tag lists from an optional Config. The root SchemaImpl and
 * currentCategory are instance state, so every entry point fills the same schema object that
 * getSchema returns.
 */
package com.dorsavia.fmk2.util.cfg.util;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ListPty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.PtyBuilder;
import com.dorsavia.fmk2.util.cfg.PtyType;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.XMLConfig;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.Python;
import com.dorsavia.util.dom.DOMUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parser for fmk2 schemas in xml format.
 *
 */
@Deprecated
public class SchemaParser {

    private static final Log log = Logging.get(SchemaParser.class);

    /**
     * Tag lists read from the caller's Config. When includedTags is non-empty it decides alone,
     * and excludedTags is ignored.
     */
    private static final ListPty EXCLUDED_TAGS = P.list("excludedTags");
	private static final ListPty INCLUDED_TAGS = P.list("includedTags");
	private final SchemaImpl schema;
	/**
	 * Name of the enclosing <category> while its children are parsed, and null outside any
	 * category. When set, it overrides a property's own category attribute.
	 */
	private String currentCategory;

	public SchemaParser() {
		this.schema = new SchemaImpl();
	}

	public Schema parse(File file) {
		return parse(file, (Config) null);
	}

	public Schema parse(File file, Config cfg) {
		// The origin is set before parsing, so the debug log shows it and nested nodes without
		// their own origin inherit the absolute path.
		schema.setOrigin(file.getAbsolutePath());
		return parse(schema, DOMUtils.open(file).getDocumentElement(), cfg);
	}
	
	public Schema parse(XMLConfig config, Config cfg) {
		return parse(schema, config.asElement(), cfg);
	}

    public Schema parse(byte[] data) {
        return parse(XMLConfig.fromXML(data, 0, data.length), null);
    }

    public Schema parse(InputStream data) {
        return parse(XMLConfig.fromXML(data), null);
    }

	public Schema parse(File file, String xpath) throws IOException, XPathExpressionException {
		final XPath xPath = XPathFactory.newInstance().newXPath();
		final Element element = DOMUtils.open(file).getDocumentElement();
		final NodeList nodes = (NodeList) xPath.evaluate(xpath, element, XPathConstants.NODESET);
		// Exactly one match is required. Zero or several matches fail rather than one being
		// picked.
		if (nodes.getLength() != 1) {
			throw new RuntimeException("Expecting 1 element matching " + xpath + ". Found " + nodes.getLength());
		}
		return parse(schema, (Element) nodes.item(0), null);
	}

	public Schema parse(String file, String xpath, Class<?> cls) throws IOException, XPathExpressionException {
		final XPath xPath = XPathFactory.newInstance().newXPath();
		// Classloader resource names have no leading slash, so "/schemas/a.xml" is looked up as
		// "schemas/a.xml".
		String res = file.startsWith("/") ? file.substring(1) : file;
		InputStream input = cls.getClassLoader().getResourceAsStream(res);
		// A missing resource is reported through ExceptUtils with the resource name and the class
		// whose loader was used.
		if (input == null)
			ExceptUtils.throwAsUnchecked(
					new IOException("resource not found in classpath: " + res + " using classloader of " + cls));

		final Element element = DOMUtils.read(input).getDocumentElement();
		final NodeList nodes = (NodeList) xPath.evaluate(xpath, element, XPathConstants.NODESET);
		if (nodes.getLength() != 1) {
			throw new RuntimeException("Expecting 1 element matching " + xpath + ". Found " + nodes.getLength());
		}
		schema.setOrigin(file + " " + xpath);
		return parse(schema, (Element) nodes.item(0), null);
	}

	private Schema parse(SchemaImpl s, Element node, Config cfg) {
		if (log.isDebugEnabled()) log.debug("Parsing schema. Origin = %s", s.getOrigin());
		s.setName(getAttribute(node, "name"));
		s.setLabel(getAttribute(node, "label"));
		s.setLabelPlural(getAttribute(node, "labelPlural"));
		s.setKeyProperty(getAttribute(node, "keyProperty"));
		s.setCategory(getAttribute(node, "category"));
		s.setEnabledIf(getAttribute(node, "enabledIf"));
		// Defaults differ: mergeInParent is false unless the attribute says "true", while
		// showTreeNodes is true when the attribute is absent. Any present value other than "true",
		// such as "yes", gives false.
		s.setMergeInParent(getBool(node, false, "mergeInParent"));
		String showInParent = getAttribute(node, "showInParent");
		if (showInParent != null)
			s.setShowInParent(ParseUtils.splitParams(showInParent));

		s.setShowTreeNodes(getBool(node, true, "showTreeNodes"));

		// With no Config, both lists are null and no property is filtered out.
		String[] excludedTags = cfg == null ? null : EXCLUDED_TAGS.get(cfg);
		String[] includedTags = cfg == null ? null : INCLUDED_TAGS.get(cfg);

		for (Element el : DOMUtils.getChildElements(node)) {
			parseElement(s, excludedTags, includedTags, el);
		}
		return s;
	}

	private void parseElement(SchemaImpl s, String[] excludedTags, String[] includedTags, Element el) {
		switch (el.getNodeName()) {
		case "category":
			// The outer category is saved and restored, so nested <category> elements apply only
			// to their own children and the outer name returns afterwards.
			String previousCategory = currentCategory;
			currentCategory = getAttribute(el, "name");
			for (Element c : DOMUtils.getChildElements(el)) {
				parseElement(s, excludedTags, includedTags, c);
			}
			currentCategory = previousCategory;
			break;
		case "property":
			if (!isExcluded(includedTags, excludedTags, el))
				addProperty(s, el);
			else if (log.isDebugEnabled())
				log.debug("Ignoring property %s due to included/excluded tags", el.getAttribute("name"));
			break;
		case "node":
			// Cardinality defaults to 0..9999 when the attributes are absent, and a non-numeric
			// value fails in getInt.
			SchemaImpl sub = new SchemaImpl(s, getAttribute(el, "name"), getInt(el, 0, "minCardinality"),
					getInt(el, 9999, "maxCardinality"));
			// A node without its own origin reports its parent's origin.
			String origin = getAttribute(el, "origin");
			if (origin != null)
				sub.setOrigin(origin);
			else
				sub.setOrigin(s.getOrigin());
			// Child nodes are parsed with a null Config, so tag filtering applies only to
			// properties at this schema level and in its categories.
			s.addNode(parse(sub, el, null));
			break;
		case "documentation":
			s.setDocumentation(IndentUtil.dedent(el.getTextContent()));
			break;
		// These elements are skipped without a warning, unlike unknown element names.
		case "constant":
		case "code":
			// ignored
			break;
		default:
			SchemaParser.log.warn("Unsupported node type: " + el.getNodeName());
		}
	}

	/**
	 * With a non-empty include list, a property is kept only if one of its tags is in that list.
	 * Otherwise, with a non-empty exclude list, a property is dropped if one of its tags is in
	 * that list. With neither list, every property is kept. Example: included {"a"} and tags "b"
	 * gives excluded; excluded {"x"} and tags "x" also gives excluded.
	 */
	private boolean isExcluded(String[] included, String[] excluded, Element el) {
		String tags = el.getAttribute("tags");
		if (included != null && included.length > 0) {
			return tags == null || !hasOverlap(included, ParseUtils.splitParams(tags));
		}
		else if (excluded != null && excluded.length > 0) {
			return tags != null && hasOverlap(excluded, ParseUtils.splitParams(tags));
		}
		else {
			return false;
		}
	}

	/**
	 * Tags match only by exact, case-sensitive equality, checking every pair.
	 */
	private boolean hasOverlap(String[] arr1, String[] arr2) {
		for (String s1 : arr1) {
			for (String s2 : arr2) {
				if (s1.equals(s2)) return true;
			}
		}
		return false;
	}

	private void addProperty(SchemaImpl sch, Element el) {
		PtyBuilder pb = P.p(el.getAttribute("name"));
		String description = getAsText(el, "description");
		String doc = getAsText(el, "doc");
		// Python.or chooses between the <doc> and <description> child texts, with <doc> given
		// first.
		pb.doc(Python.or(doc, description));
		pb.label(getAttribute(el, "label"));
		// The first attribute present among "default" and "defaultValue" wins.
		String defaultValue = getAttribute(el, "default", "defaultValue");
		if (defaultValue != null) pb.def(defaultValue);
		String metavar = getAttribute(el, "metavar");
		if (metavar != null) pb.meta(metavar);
		String category = currentCategory;
		if (category == null)
			category = getAttribute(el, "category");
		if (category != null) pb.cat(category);
		// Flags accept alternate attribute names ("mandatory", "indicativeChoices") and count as
		// set only when the value is "true", ignoring case.
		if (getBool(el, "required", "mandatory")) pb.reqd();
		String rc = getAttribute(el, "enabledIf");
		if (rc != null) pb.enif(rc);
		if (getBool(el, "deprecated")) pb.deprecated();
		if (getBool(el, "allowCustom", "indicativeChoices")) pb.allowCustom();
		if (getBool(el, "allowEmpty")) pb.allowEmpty();
		if (getBool(el, "private")) pb.setPrivate();
		if (getBool(el, "disabled")) pb.disable();
		String aliases = getAttribute(el, "aliases");
		if (aliases != null) pb.alias(aliases);
		// The enum class is read only for ENUM properties, and the decimals only for DOUBLE
		// properties.
		pb.type(PtyTypeUtil.toPtyType(getAttribute(el, "type")));
		if (pb.getType().equals(PtyType.ENUM))
			pb.enumClass(getAttribute(el, Meta.ENUM_CLASS.getName()));
		pb.type(PtyTypeUtil.toPtyType(getAttribute(el, "type")));
		if (pb.getType().equals(PtyType.DOUBLE))
			pb.decimal(getAttribute(el, Meta.DECIMALS.getName()));

		// getElementsByTagName finds <option> descendants at any depth, in document order.
		NodeList nl = el.getElementsByTagName("option");
		for (int i = 0; i < nl.getLength(); i++) {
			pb.addOption(new OptionImpl((Element) nl.item(i)));
		}
		sch.addProperty(pb.get());
	}

	private String getAsText(Element el, String tag) {
		Element d = DOMUtils.getChild(el, tag);
		// The multiline regex strips leading whitespace from every line, so "  a\n    b" becomes
		// "a\nb".
		return d == null ? null : d.getTextContent().replaceAll("(?m)^\\s*", "");
	}

	private boolean getBool(Element el, String... aliases) {
		return getBool(el, false, aliases);
	}

	private boolean getBool(Element el, boolean def, String... aliases) {
		String val = getAttribute(el, aliases);
		if (val == null) return def;
		return "true".equalsIgnoreCase(val);
	}

	/**
	 * The first alias present on the element wins. hasAttribute separates an absent attribute,
	 * which gives null, from an empty one, which gives "".
	 */
	private String getAttribute(Element el, String... aliases) {
		for (String alias : aliases) {
			if (el.hasAttribute(alias)) {
				return el.getAttribute(alias);
			}
		}
		return null;
	}

	/**
	 * Absent gives def. A non-numeric value raises IllegalArgumentException naming the aliases and
	 * the bad value.
	 */
	private int getInt(Element el, int def, String... aliases) {
		String val = getAttribute(el, aliases);
		try {
			if (val == null) return def;
			return Integer.parseInt(val);
		}
		catch (NumberFormatException e) {
			throw new IllegalArgumentException(String.format("Invalid number format while reading %s: %s",
					Arrays.toString(aliases), val));
		}
	}

	public Schema getSchema() {
		return schema;
	}
	

	/**
	 * Any failure is rethrown as a RuntimeException whose message carries the path, the xpath and
	 * the original exception's text.
	 */
	public static Schema parseXpath(String path, String xpath, Class<?> cls) {
		SchemaParser p = new SchemaParser();
		try {
			p.parse(path, xpath, cls);
		}
		catch (Exception e) {
			throw new RuntimeException(String.format("Error while reading %s %s: %s", path, xpath, e));
		}
		return p.getSchema();
	}
}
