/*
 * Holds a component's metadata, which is read from a Properties set: name, version, package list,
 * module names, target user, build author and build date. It also provides the two placeholder
 * instances used when that information is missing or unreadable. findAllPackages loads the Version
 * class of each listed package and associates the package with this info in ComponentUtil. It then
 * lets that Version register its own component info and run its checks. ComponentUtil compares
 * instances with equals to detect packages that carry conflicting component info.
 */
package com.dorsavia.util.version;

import com.dorsavia.logging.Log;
import com.dorsavia.util.Coerce;
import com.dorsavia.util.Empty;
import com.dorsavia.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

public final class ComponentInfo {
	/* singleton ComponentInfo for unknown/unlabeled components */
	static final ComponentInfo UNKNOWN = new ComponentInfo("UNKNOWN");
	
	/* singleton ComponentInfo for invalid info */
	static final ComponentInfo INVALID = new ComponentInfo("INVALID");
	
	private final boolean unknown;
	final String name;
	private final String version;
	private final String[] modules;
	private final String[] packages;
	final Date buildDate;
	final String buildAuthor;
	final String user;
	
	/**
	 * Fills every field with a non-null value (empty version and lists, user "null", epoch build
	 * date), so equals, hashCode and toString need no null checks on placeholders.
	 */
	private ComponentInfo(String name) {
		this.name = name;
		this.unknown = true;
		this.version = "";
		this.modules = Empty.STRING_ARRAY;
		this.packages = Empty.STRING_ARRAY;
		this.user = "null";
		this.buildDate = new Date(0);
		this.buildAuthor = null;
	}

	/**
	 * Packages come from the "modules" key and module names from "modulenames". User is
	 * lower-cased, so "Ops" and "ops" compare equal in equals and in ComponentUtil's user check.
	 */
	public ComponentInfo(Properties p) {
		name = p.getProperty("name", "INVALID");
		version = p.getProperty("version", "<unknown>"); 
		unknown = false;
		packages = parseList(p, "modules");
		modules = parseList(p, "modulenames");
		user = p.getProperty("user", "null").toLowerCase();
		buildAuthor = p.getProperty("build.author");
		buildDate = parseDate(p.getProperty("build.date"));
	}
	
	/**
	 * A null property skips straight to the epoch date. A value not in UTC "yyyy-MM-dd HH:mm:ss"
	 * form falls back to Coerce, and if that also throws, the outer catch returns new Date(0).
	 */
	private static Date parseDate(String property)  {
		try {
			if (property != null)
			try {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
				return fmt.parse(property);
			} catch (Exception ex) {
				System.err.println("Error when parsing date " + property);
				return (Date)Coerce.coerce(property, String.class, Date.class);
			}
		} catch (Exception ex) {
			System.err.println("Could not parse build date: " + property);
		}
		return new Date(0);
	}

	/**
	 * Splits on runs of whitespace, commas, colons or semicolons: "a.b, c.d;e" gives
	 * ["a.b","c.d","e"]. A missing key gives an empty array, and a leading separator gives an
	 * empty first element.
	 */
	private String[] parseList(Properties p, String key) {
		final String s = p.getProperty(key);
		if (s != null) {
			return s.split("[\\s,:;]+");
		} else {
			return Empty.STRING_ARRAY;	
		}
	}
	
	boolean isUnknown() {
		return unknown;
	}
	
	public String getName() {
		return name;
	}
	
	public String getUser() {
		return user;
	}
	
	public void logInfo(Log log) {
		log.info(this);
	}
	
	/**
	 * A package without a loadable Version is only logged at debug level. Otherwise,
	 * initComponentInfo(true) registers the package with mismatch warnings, and check() runs that
	 * Version's dependency checks.
	 */
	void findAllPackages(Log log) {
		for (String p : packages) {
			Version v = Version.getVersion(p);
			if (v == null) {
				if (log.isDebugEnabled()) {
					log.debug("Check classpath: %s not found. Component = %s)", p, this);
				} 
			} else {
				if(!ComponentUtil.isAssociated(p, this))	//Package association is accompanied by check of Component Info
					ComponentUtil.associate(v, p, this, true);
				
				v.initComponentInfo(true);				
				v.check();
			}		
		}
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Uses the same keys as the properties source, so the "modules" line lists packages.
	 */
	String asText() {
		StringBuilder b = new StringBuilder();
		b.append("name = ").append(name).append('\n');
		b.append("version = ").append(version).append('\n');
		b.append("modules = ").append(StringUtils.join(", ", packages)).append('\n');
		b.append("modulenames = ").append(StringUtils.join(", ", modules)).append('\n');
		if (user != null) {
			b.append("user = ").append(user).append('\n');
		}
		return b.toString();
	}

	/**
	 * Build date, build author and module names are not compared. A null argument gives false.
	 */
	public boolean equals(Object obj) {
		ComponentInfo c = (ComponentInfo)obj;
		return c != null && 
			c.name.equals(name) &&
			c.user.equals(user) && 
			c.version.equals(version) &&
			Arrays.equals(c.packages, packages);
	}
	

	public int hashCode() {
		int hash = name.hashCode();
		hash = hash ^ user.hashCode();
		hash = hash ^ version.hashCode();
		hash = hash ^ buildDate.hashCode();
		hash = hash ^ Arrays.hashCode(packages);
		return hash;
	}

	/**
	 * Example: name "core", version "1.2", user "ops" gives "core (1.2). Built for ops on "
	 * followed by the Date's default text.
	 */
	public String toString() {
		if (user != null) {
			return String.format("%s (%s). Built for %s on %s", name, version, user, buildDate);
		} else {
			return String.format("%s (%s)", name, version);
		}
	}
	
	/**
	 * Returns the package list, the same as getPackages. Both getters clone so callers cannot
	 * alter the stored arrays.
	 */
	@Deprecated
	/** @deprecated use getPackages */
	public String[] getModules() {
		return packages.clone();
	}

	public String[] getPackages() {
		return packages.clone();
	}
	
	public String[] getModuleNames() {
		return modules.clone();
	}
}
