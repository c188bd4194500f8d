/*
 * Wraps a resolver definition held in a Config, giving its id, position, name, description and
 * flags. It renders either the whole entry under a resolver root or only the definition inside its
 * def node. getName() and getXmlSource() substitute fixed text when the data they need is absent.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.IvyResolver;

abstract public class CfgIvyResolver implements IvyResolver, S.IvyResolver {

	private static final Log log = Logging.get(CfgIvyResolver.class);
	protected Config cfg;
	
	public CfgIvyResolver(Config cfg) {
		this.cfg = cfg;
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.IvyResolver#getId()
	 */
	@Override
	public String getId() {
		return ID.get(cfg);
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.IvyResolver#getPosition()
	 */
	@Override
	public int getPosition() {
		return POSITION.get(cfg);
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.IvyResolver#getName()
	 */
	@Override
	public String getName() {
		String name = NAME.get(cfg);
		// A missing name shows as NO NAME, including in toString().
		return name != null ? name : "NO NAME";
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.IvyResolver#getDescription()
	 */
	@Override
	public String getDescription() {
		return DESCRIPTION.get(cfg);
	}

	@Override
	public boolean isDisabledByDefault() {
		return DISABLED_BY_DEFAULT.getBool(cfg);
	}

	@Override
	public boolean isDeprecated() {
		return S.IvyResolver.DEPRECATED.getBool(cfg);
	}

	@Override
	public String getXmlSource() {
		try{
			Config def = cfg.getNode("def", false);
			// Without a def node, callers get a template comment reminding them to include the
			// name attribute.
			if (def==null) return "<!-- don't forget to include name=\"${name}\" in your definition -->";
			
			// Only the first child of def is rendered, under its own node name. If def has no
			// children, next() throws, and the catch below logs the error with the resolver id and
			// returns an empty string.
			Config node = def.getAllNodes().iterator().next();
			return node.toXML(node.getName());
		} catch (Exception e) {
			log.error(e, "Error while reading source of ivy resolver %s", getId());
			return "";
		}
	}

	@Override
	public String toXml() {
		return cfg.toXML("resolver");
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.psrv.repo.IvyResolver#asConfig()
	 */
	@Override
	public Config asConfig() {
		return cfg;
	}

	@Override
	public String toString() {
		return "IvyResolver(id="+getId()+", name="+getName()+")";
	}

	
}
