/*
 * Builds Properties from the element's attributes plus nested property and objectProperty
 * elements, then checks the mandatory keys at element end.
 */
package com.dorsavia.ixs.parse.builders;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSParseException;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.CompareUtils;

import java.util.Properties;

public class PropertiesBuilder extends AbstractBuilder<Properties> {
	private static final Log log = Logging.deferred(PropertiesBuilder.class);
	
	public static final PropertiesBuilder INSTANCE = new PropertiesBuilder();
	private final String[] mandatoryProps;
	
	public PropertiesBuilder() {
		this(new String[0]);
	}
	
	public PropertiesBuilder(String... mandatoryProps) {
		this.mandatoryProps = mandatoryProps;
		register("property", PropertyBuilder.INSTANCE);
		register("objectProperty", new ObjectPropertyBuilder());
	}

	@Override
	public void objectCreated(IXSReadContext context, String name, Object object) {
		Properties p = get(context);
		if (name.equals("property")) {
			String[] arr = (String[]) object;
			// Imported attributes count as earlier definitions: a repeat with an equal value is
			// only logged, while a different value throws, e.g. a=1 then a=2.
			Object previous = p.setProperty(arr[0], arr[1]);
			if (previous != null) {
				if (!CompareUtils.equals(arr[1], previous)) {
					throw new IllegalArgumentException("Property " + arr[0] + " multiply defined.");
				} else if (log.isDebugEnabled()) {
					log.debug("Property %s multiply defined with same value '%s'", arr[0], previous);
				}
			}
		} else if (name.equals("objectProperty")) {
			Object[] arr = (Object[])object;
			String prop = (String)arr[0];
			// put stores non-String values too, and Properties.getProperty returns null for those.
			Object previous = p.put(prop, arr[1]);
			if (previous != null) {
				if (!CompareUtils.equals(arr[1], previous)) {
					throw new IllegalArgumentException("Property " + prop + " multiply defined.");
				} else if (log.isDebugEnabled()) {
					log.debug("Property %s multiply defined with same value '%s'", prop, previous);
				}
			}
		} else {
			// Unknown children only log a warning and are dropped.
			log.warn("Unknown object found: " + name + "=" + object);
		}
	}

	@Override
	public Properties init(IXSReadContext ctx) {
		Properties info = new Properties();
		ctx.importAttributes(info);
		return info;
	}

	@Override
	public Properties getInstance(IXSReadContext ctx) throws Exception {
		Properties info = super.getInstance(ctx);
		// Runs after all children, so a key from an attribute, a property or an objectProperty
		// satisfies the check.
		for (String att : mandatoryProps) {
			if (!info.containsKey(att)) {
				throw new IXSParseException("Property '" + att + "' is mandatory in element <" + ctx.getName() + ">");
			}
		}
		return info;
	}

}
