/*
 * Static registry that maps package names to ComponentInfo and component names to the first
 * ComponentInfo registered under that name. Version.initComponentInfo enters through
 * registerModule, which calls associate. associate records a new package, registers a new
 * component and calls findAllPackages, which can recurse back into associate for the component's
 * other packages. When existing info differs, componentMismatch compares version, user and name
 * through checkMatch. checkMatch stops startup with an Error unless an override system property is
 * set. clearData resets all the shared maps.
 */
package com.dorsavia.util.version;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Hashtable;

public final class ComponentUtil {
	static Log log = Logging.deferred("COMPONENT_INFO");
	private static final Hashtable<String, ComponentInfo> packages = new Hashtable<String, ComponentInfo>();
	private static final Hashtable<String, ComponentInfo> components = new Hashtable<String, ComponentInfo>();
	/**
	 * Pairs of values accepted once an override property was set. checkMatch looks up both
	 * directions, so a later mismatch of the same two values passes without a second override.
	 */
	private static final Hashtable<String, String> overrides = new Hashtable<String, String>();

	static boolean isPackageRegistered(String pkg) {
		return packages.containsKey(pkg);
	}
	
	public static ComponentInfo getComponentInfo(String name) {
		return components.get(name);
	}

	public static ComponentInfo getComponentForPackage(String pkg) {
		return packages.get(pkg);
	}
	
	
	/**
	 * Does nothing when the package already maps to equal info. The unknown-info warning is logged
	 * only when warn is true.
	 */
	static void registerModule(ComponentInfo ci, String pkg, Version v, boolean warn) {
		ComponentInfo old = packages.get(pkg);
		if (old == null || !old.equals(ci)) {
			if (ci.isUnknown() && warn) {
				log.warn("Module %s is built without component information", v.project);		
			}
			associate(v, pkg, ci, warn);	
		}
	}
	
	
	/**
	 * After the swap, ci is the unknown one if either is. Then only names are compared, for
	 * example "UNKNOWN" against a real name. For known infos, version, user and name are checked
	 * in that order, and the first unaccepted difference throws.
	 */
	private static void componentMismatch(Version version, ComponentInfo ci, ComponentInfo old) {
		if (old.isUnknown()) {
			ComponentInfo swap = old;
			old = ci;
			ci = swap;
		}
		
		if (ci.isUnknown()) {
			checkMatch(ci, old, ci.name, old.name, 
				"No component information in " + version.project + ".");
		} else {
			checkMatch(ci, old, ci.getVersion(), old.getVersion(), 			
				String.format("Found module '%s' from %s while other modules are from %s", 
							  version.getProject(), ci, old));

			checkMatch(ci, old, ci.user, old.user, 
					"Module " + version.project + "built for a different user: " + ci + ".");
			
			checkMatch(ci, old, ci.name, old.name, 
					ci.isUnknown() ? 
							"No component information in module " + version.project : 
							String.format("Components have different names (%s / %s).", ci.name, old.name));			
		}
	}
	
	private static void checkMatch(ComponentInfo ci, ComponentInfo old, String val1, String val2, String msg) {
		// Because + binds tighter than ^, the hash is (ci.hashCode()+old.hashCode()) ^
		// "v1=v2".hashCode(). For example, a sum of 0x10 xor 0x01 gives property "override.11".
		if (!val1.equals(val2) && !val1.equals(overrides.get(val2)) && !val2.equals(overrides.get(val1))) {
			int hash = ci.hashCode() + old.hashCode() ^ (val1 + "=" + val2).hashCode();				
			String pty = "override." + Integer.toHexString(hash);			
			if (System.getProperty(pty) == null) {
				getLogger().fatal(msg);
				getLogger().fatal("THE CLASSPATH IS NOT CORRECTLY SET. THE PROCESS WILL EXIT.");
				getLogger().fatal("To force startup without this error, please set system property '" + pty + "' (for example with -D" + pty + ").");
				// give the log output time to be written before failing
				sleep(5000);
				throw new Error("Invalid classpath: " + msg);
			} else {
				log.warn(msg);
				overrides.put(val1, val2);
			}
		}
	}
	
	private static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) { }
	}
	
	static void setLogger(Log _log) {
		log = _log;
	}

	static Log getLogger() {
		return log;
	}

	static void clearData() {
		packages.clear();
		components.clear();
		overrides.clear();
	}

	/**
	 * The first info stored for a package is kept. A component name is registered, and its other
	 * packages searched, only the first time that name is seen.
	 */
	static void associate(Version module, String pkg, ComponentInfo ci, boolean warn) {
		ComponentInfo old = packages.get(pkg);
		if(old == null){
			getLogger().info("Loading module " + module);
			packages.put(pkg, ci);

			// register only if not already present
			old = components.get(ci.name);
			if (old == null) {	
				components.put(ci.getName(), ci);
				if (!ci.isUnknown()) {
					getLogger().info("Registering component: " + ci);
				}
				// get all packages with the same component name
				ci.findAllPackages(getLogger());
			}
		}

		// old is now either the package's existing info or the info already registered under ci's
		// name. Warning is off during check(), which skips the mismatch test.
		if(old != null && !old.equals(ci) && warn) {
			componentMismatch(module, ci, old);
		}
	}

	public static boolean isAssociated(String pkg, ComponentInfo ci) {
		ComponentInfo old = packages.get(pkg);
		if(old != null && old.equals(ci)) {
			return true;
		}
		return false;
	}
	
}
