/*
 * Expands a namespace of variables into generated property elements and parses them as if they had
 * been written inside the enclosing element. At element start, init builds a PropertiesContext:
 * the condition is evaluated once, the ignore lists are parsed, and the leftover attributes become
 * defaults. Nested property elements add more defaults through the adder registered in the
 * constructor. At element end, getInstance calls apply. It merges the namespace variables with the
 * defaults, drops ignored keys, evaluates each value and feeds the resulting XML through a
 * TBuilder that routes every element to the parent's builder and context.
 */
package com.dorsavia.ixs.parse;

import com.dorsavia.ixs.parse.builders.PropertyBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.CompareUtils;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.PropUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.xml.sax.SAXException;

public class PropertyNamespaceBuilder extends AbstractBuilder<Object> {
	private static final Log log = Logging.get(PropertyNamespaceBuilder.class);

	/**
	 * NAME is the name used in the debug message logged when the condition fails; NAME2 is its
	 * prefixed form.
	 */
	public static final String NAME = ":properties";
	public static final String NAME2 = "ixs:properties";

	public static final PropertyNamespaceBuilder INSTANCE = new PropertyNamespaceBuilder();

	/**
	 * Per-element state, returned by init and later reached through ctx.get() by the property
	 * adder and through get(ctx) by getInstance.
	 */
	static class PropertiesContext {
		private final IXSBuilder<?> builder;
		private final boolean positive;
		private final String namespace;
		private final String addPrefix;
		private final Set<String> ignore;
		private final Set<String> ignoreSub;
		private final Properties defaults;
		/**
		 * Opened with the transparent wrapper here; apply appends the properties and the closing
		 * tag, and addNode can insert raw XML before that.
		 */
		private final StringBuilder doc = new StringBuilder(1024).append("<ixs:transparent xmlns:ixs='http://xml.dorsavia.com/ns/ixs'>");

		public PropertiesContext(IXSReadContext ctx) throws Exception {
			// The parent element's builder, wrapped by apply in a TBuilder so generated properties
			// land where a literal property element would.
			builder = ctx.getParent().getBuilder();
			positive = evalPredicate(ctx);
			namespace = ctx.getAttribute("namespace");
			addPrefix = ctx.getAttribute("prefix",null);
			ignore = setFromAttr(ctx, "ignore", "");
			ignoreSub = ignoreSubFromAttr(ctx, "ignoreSub", "");
			// Starts from every attribute; the removals strip the control attributes, so
			// `namespace="db" prefix="x" url="u"` leaves only url=u as a default.
			defaults = ctx.asProperties();
			defaults.remove("namespace");
			defaults.remove("prefix");
			defaults.remove("isset");
			defaults.remove("isfalse");
			defaults.remove("istrue");
			defaults.remove("exists");
			defaults.remove("var");
			defaults.remove("equals");
			defaults.remove("ignore");
			defaults.remove("ignoreSub");
		}

		private static Set<String> setFromAttr(IXSReadContext ctx, String attribute, String defValue) {
			Set<String> set = new HashSet<>();
			String[] values = ParseUtils.splitParams(ctx.getAttribute(attribute, defValue));
			set.addAll(Arrays.asList(values));
			return set;
		}

		/**
		 * Each entry is forced to end in '.', so "db" becomes "db." and the prefix test matches
		 * "db.url" but not "dbx.url".
		 */
		private static Set<String> ignoreSubFromAttr(IXSReadContext ctx, String attribute, String defValue) {
			Set<String> set = new HashSet<>();
			String[] values = ParseUtils.splitParams(ctx.getAttribute(attribute, defValue));
			for(String v: values){
				if(v.endsWith(".")){
					set.add(v);
				}else{
					set.add(v + ".");
				}
			}
			return set;
		}

		/**
		 * Exact names are checked first, then each sub-namespace prefix in turn; the first hit
		 * logs and skips the key.
		 */
		private boolean isIgnored(String key){
			if(ignore.contains(key)){
				if(log.isDebugEnabled()) {
					log.debug("Ignore %s property as it is present in ignored list: %s", key, ignore);
				}
				return true;
			}
			for(String sub: ignoreSub){
				if(key.startsWith(sub)) {
					if (log.isDebugEnabled()) {
						log.debug("Ignore %s property as it is present in ignored sub namespaces: %s", key, ignoreSub);
					}
					return true;
				}
			}
			return false;
		}

		/**
		 * Called for each nested property element; Properties.setProperty lets a later element
		 * with the same name overwrite an earlier one or an attribute default.
		 */
		public void addDefault(String property, String value){
			defaults.setProperty(property, value);
		}

		/**
		 * Only the first attribute present, in the order isset, exists, isfalse, istrue, var,
		 * decides; with none of them the element always applies.
		 */
		private boolean evalPredicate(IXSReadContext ctx){
			String x = ctx.getAttribute("isset", null);
			if(x != null){
				// An unset variable resolves to "", so isset is false for unset, empty or any-case
				// "false" values.
				String val = getVariable(ctx, x);
				return !val.isEmpty() && !val.equalsIgnoreCase("false");
			}

			x = ctx.getAttribute("exists", null);
			if(x != null){
				// The null default lets exists tell an unset variable apart from one set to an
				// empty string.
				String val =ctx.getVariablesResolver().resolve(x.trim(), null);
				return val != null;
			}

			x = ctx.getAttribute("isfalse", null);
			if(x != null){
				String val = getVariable(ctx, x);
				return val.isEmpty() || val.equalsIgnoreCase("false");
			}

			x = ctx.getAttribute("istrue", null);
			if(x != null){
				String val = getVariable(ctx, x);
				// Only "true" in any case passes; "yes" or "1" make the element be skipped.
				return "true".equalsIgnoreCase(val);
			}

			x = ctx.getAttribute("var", null);
			if(x != null){
				String varname = ctx.getAttribute("var");
				// The var value is resolved with "" as default and trimmed, then compared with the
				// equals attribute through CompareUtils.equals.
				String value = ctx.getVariablesResolver().resolve(varname, "").trim();
				String comp = ctx.getAttribute("equals");
				return CompareUtils.equals(comp, value);
			}

			return true;
		}

		private String getVariable(IXSReadContext ctx, String x){
			return ctx.getVariablesResolver().resolve(x.trim(), "").trim();
		}

		/**
		 * Runs once, at element end; when the condition was false nothing is generated and only a
		 * debug line is logged.
		 */
		public void apply(IXSReadContext ctx) throws SAXException, IOException{
			if(positive) {
                TBuilder transparentBuilder = new TBuilder((AbstractBuilder) builder, ctx.getParent());
				// With no variables in the namespace, the defaults alone are emitted.
				Properties props = ctx.getVariablesResolver().getVariables(namespace);
				if(props == null) {
					if (log.isDebugEnabled()) {
						log.debug("No properties found for namespace %s", namespace);
					}
					props = defaults;
				}else{
					props = PropUtils.merge(props, defaults);
				}
				for (Iterator<?> it = props.keySet().iterator(); it.hasNext(); ) {
					String name = (String) it.next();
					if(isIgnored(name)){
						continue;
					}
					Object val = props.get(name);
					// Values that are not Strings are skipped without output.
					if (val instanceof String) {
						// The check runs on the unevaluated text and fails the whole element, with
						// the error naming the key with the prefix applied.
						if(((String)val).contains("\"")){
							throw new  SAXException((addPrefix != null ? addPrefix + "." + name : name) + ": Character \" is not allowed in properties.");
						}
						// Example: prefix "app", key "port", value "8080" produce `<property
						// name="app.port" value="8080" />`.
						String value = ctx.getVariablesResolver().evaluate((String) val);
						doc.append("<property name=\"");
						if(addPrefix != null){
							doc.append(addPrefix).append('.');
						}
						doc.append(name).append("\" value=\"").append( XMLWriter.escapeXML(value) ).append("\" />\n");
					}
				}
				// doc is never reset, so each PropertiesContext supports a single apply call.
				doc.append("\n</ixs:transparent>");
				String xml = doc.toString();
				if(log.isDebugEnabled()) {
					log.debug("Evaluating " + xml);
				}
				// The same resolver is passed on, so variables stay in scope while the generated
				// XML is parsed.
				IXS.parseStr(xml, transparentBuilder, null, ctx.getVariablesResolver());
			}else{
				if(log.isDebugEnabled()){
					log.debug("Ignoring <%s namespace='%s' because condition was not met.", NAME, namespace);
				}
			}
		}

		/**
		 * Raw XML added here must come before apply, which closes the wrapper.
		 */
		public void addNode(String xml){
			doc.append('\n').append(xml);
		}
	}

	/**
	 * PropertyBuilder yields {name, value}; this adder stores the pair as a default instead of
	 * passing it to the parent.
	 */
	public PropertyNamespaceBuilder() {
		register("property", PropertyBuilder.INSTANCE, new IXSAdder<String[]>() {
			@Override
			public void onObject(IXSReadContext ctx, String name, String[] obj) throws Exception {
				((PropertiesContext)ctx.get()).addDefault(obj[0], obj[1]);
			}
		});
	}

	
	@Override
	public boolean allowsBuilderOverride(String name) {
		return false;
	}
	
	@Override
	public Object init(IXSReadContext ctx) throws Exception {
		return new PropertiesContext(ctx);
	}

	@Override
	public Object getInstance(IXSReadContext ctx) throws Exception {
		// The context created in init; this method returns null because its only effect is the
		// generated properties.
		PropertiesContext c = (PropertiesContext)get(ctx);
		c.apply(ctx);
		return null;
	}



}
