/*
 * IXS builder that turns an XML element tree into Config objects. init creates a Config per
 * element, or reuses the given root for the top element, and copies the attributes. getInstance
 * then attaches non-blank element text. objectCreated adds each finished child to its parent as a
 * sub-node, as a text value, or, for <property> tags read by PropertyDataBuilder, as a named value
 * with a comment. An optional ConfigInspector can rewrite attribute and text values before they
 * are stored.
 */
package com.dorsavia.fmk2.util.cfg.util;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.ConfigInspector;
import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;

/**
 * XMLConfig support building xml structure into Config object.  
 * 
 */
public class XMLConfigBuilder extends AbstractBuilder<Config> {

	private static final PropertyDataBuilder PROPERTY_DATA_BUILDER = new PropertyDataBuilder();
	/**
	 * Values up to this length are interned, so repeated short values share one String. The limit
	 * comes from the system property XMLConfigBuilder.maxInternLength and defaults to 15.
	 */
	private static final int MAX_INTERN_LENGTH = Integer.getInteger("XMLConfigBuilder.maxInternLength", 15);
	private final Config root;
	private final boolean allowPropertyTags;
	private ConfigInspector inspector;

	public XMLConfigBuilder() {
		this(null, false);
	}

	public XMLConfigBuilder(Config root, boolean allowPropertyTags) {
		super(false, false);
		this.root = root;
		this.allowPropertyTags = allowPropertyTags;
		setStoreObjects(false);
		setEvaluateVariables(false);
		setTrimText(false);
	}

	@Override
	public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name) {
		// <property> tags get special handling only when enabled. Otherwise they become ordinary
		// nodes like any other element.
		if (allowPropertyTags && "property".equals(name))
			return PROPERTY_DATA_BUILDER;
		else
			return this;
	}

	@Override
	public Config getInstance(IXSReadContext ctx) throws Exception {
		ConfigImpl cfg = (ConfigImpl) super.getInstance(ctx);
		String text = ctx.getText();
		// Whitespace-only text is dropped. Text on an element without attributes turns it into a
		// DummyTextConfig, which objectCreated stores as a text value on the parent. So
		// <host>a</host> becomes text "host"="a", while <host id="1">a</host> stays a node with
		// CData.
		if (!text.trim().isEmpty()) {
			if (cfg.getAttributeCount() == 0) {
				DummyTextConfig d = new DummyTextConfig();
				d.setName(ctx.getName());
				d.setCData(text);
				return d;
			}
			else {
				cfg.setCData(text);
			}
		}
		return cfg;
	}

	@Override
	public Config init(IXSReadContext ctx) {
		Config cfg;
		// The supplied root is reused only for the top-level element. Every other element gets a
		// fresh ConfigImpl sized from its attribute count.
		if (ctx.getParent() == null && root != null) {
			cfg = root;
		}
		else {
			cfg = new ConfigImpl(ctx.getAttributeCount() * 2);
		}
		cfg.setName(ctx.getName().intern());
		for (String name : ctx.attributes()) {
			String value = ctx.getAttribute(name);
			if (inspector != null) value = inspector.inspect(name, value);
			cfg.set(name.intern(), intern(value));

		}
		return cfg;
	}
	
	private static String intern(String val) { 
		return val != null && val.length() <= MAX_INTERN_LENGTH ? val.intern() : val; 
	}

	@Override
	public void objectCreated(IXSReadContext ctx, String name, Object object) {
		// config is the Config of the element that receives this finished child.
		Config config = get(ctx);
		if (object instanceof PropertyData) {
			PropertyData data = (PropertyData) object;
			String value = data.getValue();
			String ptyName = data.getName().intern();
			if (inspector != null) value = inspector.inspect(ptyName, value);
			if (data.isText()) {
				config.setText(ptyName, intern(value));
			}
			else {
				config.set(ptyName, intern(value));
			}
			// The comment is set for both text and plain values, so a property's surrounding text
			// is kept as its comment.
			config.setComment(ptyName, data.getComment());
		}
		else {
			Config node = (Config) object;
			if (node instanceof DummyTextConfig) {
				String value = node.getCData();
				if (inspector != null) value = inspector.inspect(node.getName(), value);
				// Unlike attribute and property values, this text is stored without interning.
				config.setText(node.getName(), value);
			}
			else {
				config.addNode(node.getName(), node);
			}
		}
	}

	public void setInspector(ConfigInspector inspector) {
		this.inspector = inspector;	
	}
}
