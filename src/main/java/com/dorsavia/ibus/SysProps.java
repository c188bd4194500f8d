package com.dorsavia.ibus;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyInfoLoader;

/**
 * <p>
 * This class lists the different available system properties supported by the I-Bus jar.
 * </p>
 * 
 * <blockquote><strong>Important:</strong>
 * These properties might also need to be used 
 * to instruct the JVM in order to ensure better security and persistency.
 * </blockquote>
 * 
 */
public interface SysProps {
	/**
	 * This follows the same loader pattern as SrvPI but reads its own resource file. _L must stay
	 * above the constants that read from it, since fields initialize in order.
	 */
	public static final PropertyInfoLoader _L = new PropertyInfoLoader(SysProps.class, "/ibus/pty/pty_sysprops.xml");
	
	public static final PropertyInfo IBUS_CLIENT_KEY_DISABLE = _L.get("ibus.client.key.disable", "false");
	public static final PropertyInfo IBUS_SERVER_KEY_DISABLE = _L.get("ibus.server.key.disable", "false");
	
	
}
