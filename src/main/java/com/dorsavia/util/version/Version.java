package com.dorsavia.util.version;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Base for per-package version classes. A subclass named "<package>.Version" describes its
 * package, and doChecks overrides declare the dependencies checked by check().
 */
public abstract class Version implements Comparable<Object> {
	protected final int major;
	protected final int minor;
	protected final int revision;
	protected final String comment;
	protected final String project;
	/**
	 * This is true only while doChecks runs inside check(). The check, checkIfPresent and
	 * reverseCheck helpers do nothing outside it, while checkAndWarn ignores it.
	 */
	protected boolean enableChecks = false;

	public Version(String project, int major, int minor, int revision) {
		this(project, major, minor, revision, null);
	}
	
	public Version(String project, int major, int minor, int revision, String comment) {
		this.project = project;
		this.major = major;
		this.minor = minor;
		this.revision = revision;
		this.comment = comment;
	}

	/**
	 * Provides an instance of {@link Version} associated with a package if any,
	 * <code>null</code> otherwise.
	 * @param pkg   package
	 * @return the Version instance found in the package (if any) or 
	 *   <code>null</code>.
	 */
	public static Version getVersion(String pkg) {
		Class<?> cls = null;
		// Any Throwable raised while loading the class, including linkage errors, results in null.
		try {
			cls = resolvePackageVersion(pkg);
		} catch (Throwable t) {
			return null;
		}
		return instanciateVersion(cls);
	}
	
	/**
	 * Tries a public no-argument constructor first, then a public static VERSION field. A class of
	 * the wrong type fails the cast, which is caught, so the result is null when both attempts
	 * fail.
	 */
	private static Version instanciateVersion(Class<?> cls) {		
		Version ver = null;
		
		// first try a constructor without argument
		try {
			ver = (Version)cls.newInstance();
		} catch (Exception ex) {}

		// then a static field
		if (ver == null) {
			try {
				ver = (Version)cls.getField("VERSION").get(null);
			} catch (Throwable ex) {}
		}
		return ver;
	}
	
	private static Class<?> resolvePackageVersion(String pkg) throws ClassNotFoundException {
		Class<?> cls;
		if (pkg != null) {
			// The lookup convention is a class named "Version" inside the package. A null package
			// means the default package.
			cls = Class.forName(pkg + ".Version");
		} else {
			cls = Class.forName("Version");
		}
		return cls;
	}
	
	/**
	 * Provides an instance of {@link Version} associated with the package of 
	 * a given class, if any. If the class is in the default package, the 
	 * default version is checked.
	 * @param obj   object to test. Cannot be <code>null</code>
	 * @return the Version instance found in the package (if any) or 
	 *   <code>null</code>.
	 * @throws NullPointerException if <code>obj</code> is <code>null</code>.
	 */
	public static Version getVersion(Object obj) {
		if (obj == null) throw new NullPointerException();

		String className = obj.getClass().getName();
		// For example, "a.b.Foo" gives package "a.b", and a nested class "a.b.Outer$In" also gives
		// "a.b".
		int idx = className.lastIndexOf('.');
		if (idx != -1) {
			return getVersion(className.substring(0, idx));
		} else {
			return getVersion(null);
		}
	}
	
	/**
	 * A dependency.
	 *
	 */
	public static final class Dependency {
		public final String pkg;
		public final int major;
		public final int minor;
		public final int revision;
		public final String component;
		public final String reason;
		
		public Dependency(String pkg, int major, int minor, int revision, String component, String reason) {
			this.pkg = pkg;
			this.major = major;
			this.minor = minor;
			this.revision = revision;
			this.component = component;
			this.reason = reason;
		}
		
		/**
		 * Only UnsupportedClassVersionError and ClassNotFoundException are caught here. The former
		 * prints a message and returns null even when absentIsOk is false.
		 */
		public Version version(boolean absentIsOk) {
			Class<?> cls;
			try {
				cls = resolvePackageVersion(pkg);
			} catch (java.lang.UnsupportedClassVersionError e) {
				System.err.println("Module " + pkg + " is not compatible with this JVM version: " + e);
				return null;
			} catch (ClassNotFoundException e) {
				cls = null;
			}

			Version ver;
			if (cls != null) {
				ver = instanciateVersion(cls);
			} else {
				ver = null;
			}
			if (ver == null && !absentIsOk) throw new IllegalArgumentException("Package " + pkg + " not found, or without version info");
			return ver;
		}
		
		
		/**
		 * With requirement 2.1_3, this builds e.g. "requires proj >= 2.1_3 because R (currently
		 * have proj-2.0_5)". ver must not be null.
		 */
		public String msg(Version caller, Version ver) {
			StringBuilder msg = new StringBuilder();
			if (caller != null) {
				msg.append(caller).append(' ');
			}
			msg.append("requires ");
			if (component != null) {
				msg.append("component ").append(component).append(" as it needs ");
			}
					
			msg	.append(ver.project).append(" >= ").append(major).append('.')
				.append(minor).append('_').append(revision);
			if (reason != null) msg.append(" because ").append(reason);
			msg.append(" (currently have ").append(ver).append(')');
			return msg.toString();			
		}

		/**
		 * Formats the version with dots, e.g. "proj-2.1.3". The component is appended even when it
		 * is null.
		 */
		public String rev(Version caller, Version ver) {
			StringBuilder msg = new StringBuilder();
			if (caller != null) {
				msg.append(caller).append(' ');
			}
			msg.append("is incompatible with ");
			msg.append(ver);
			msg.append(". Please remove it from classpath or upgrade to at least ").append(ver.project)
					.append("-").append(major).append('.').append(minor).append('.').append(revision)
					.append(" (").append(component).append(").");
			return msg.toString();			
		}
	}
	
	protected final Dependency dep(String pkg, int major, int minor, int revision, String component, String reason) {
		return new Dependency(pkg, major, minor, revision, component, reason);
	}
	
	/**
	 * Checks the presence and conformance with a given version in a package.
	 * @param pkg
	 * @param major
	 * @param minor
	 * @param revision
	 */
	protected void check(String pkg, int major, int minor, int revision) {
		if (enableChecks) checkVersion(this, pkg, major, minor, revision, false, true);
	}

	protected void check(Dependency dep) {
		if (enableChecks) checkVersion(this, dep, false, true, true);
	}
	
	/**
	 * Checks if a given version is compatible with this (<i>reverse check</i>).
	 */
	protected void reverseCheck(Dependency dep) {		
		if (enableChecks) reverseCheck(this, dep, true);
	}
	
	/**
	 * Only classes whose name ends in ".Version" register a component. Any other subclass gets a
	 * warning and no registration.
	 */
	void initComponentInfo(boolean warn) {
		String pkg = getPackage();
		if (pkg != null) {
			ComponentUtil.registerModule(readComponentInfo(), pkg, this, warn);
		}
		if (pkg == null) {
			ComponentUtil.getLogger().warn("No component info in " + this.project);

		}
	}
	
	private String getPackage() {
		String cn = getClass().getName();
		// "a.b.Version" gives "a.b" and "a.b.MyVersion" gives null. The match is on a substring,
		// so "a.b.VersionX" also gives "a.b".
		int pos = cn.lastIndexOf(".Version");
		if (pos != -1) return cn.substring(0, pos);
		return null;
	}
	
	/**
	 * Checks the presence and conformance with a given version in a package.
	 * @param pkg
	 * @param major
	 * @param minor
	 * @param revision
	 */
	protected void checkIfPresent(String pkg, int major, int minor, int revision) {
		if (enableChecks) checkVersion(this, pkg, major, minor, revision, true, true);
	}

	/**
	 * Checks the presence and conformance with a given dependency.
	 * @param dep
	 */
	protected void checkIfPresent(Dependency dep) {
		if (enableChecks) checkVersion(this, dep, true, true, false);
	}
	
	/**
	 * Checks if a package is present, and if so, check the version. Throws an error if 
	 * the version is incompatible with the provided
	 * @param pkg  	package to check against
	 * @param major
	 * @param minor
	 * @param revision
	 * @param strict  if <code>false</code>, print a warning instead of throwing an error
	 */
	protected void checkIfPresent(String pkg, int major, int minor, int revision, boolean strict) {
		if (enableChecks) checkVersion(this, pkg, major, minor, revision, true, strict);
	}

	/**
	 * Checks if a package is present, and if so, check the version. Throws an error if 
	 * the version is incompatible with the provided
	 * @param pkg  	package to check against
	 * @param major
	 * @param minor
	 * @param revision
	 * @param strict  if <code>false</code>, print a warning instead of throwing an error
	 * @param checkDeps	if <code>true</code>, run checks for the dependency
	 */
	protected void checkIfPresent(String pkg, int major, int minor, int revision, boolean strict, boolean checkDeps) {
		if (enableChecks) checkVersion(this, pkg, major, minor, revision, true, strict, checkDeps);
	}
	
	/**
	 * Checks the presence and conformance with a given version in a package.
	 * Does not throw an error but just warns.
	 * @param pkg
	 * @param major
	 * @param minor
	 * @param revision
	 */
	protected void checkAndWarn(String pkg, int major, int minor, int revision) {
		checkVersion(this, pkg, major, minor, revision, false, false);
	}
	
	public static void checkVersion(Version caller, String pkg, int major, int minor, int revision, boolean absentIsOk, boolean strict) {
		// Required packages have their own checks run; optional ones do not.
		checkVersion(caller, pkg, major, minor, revision, absentIsOk, strict, !absentIsOk);
	}
	
	/**
	 * This is a workhorse method for checking versions of this library 
	 * and for other libraries wrapped by this library on which it depends 
	 * (within a given acceptable version range)
	 * @param caller  	information about the package version caller to display in the case of an error or <code>null</code>
	 * @param pkg		root package name of the version to check against
	 * @param major		minimal major version
	 * @param minor		minimal minor version
	 * @param revision	minimal revision
	 * @param absentIsOk  if <code>true</code>, no exception is thrown if the package is absent
	 * @param strict  	if <code>false</code>, print a warning instead of throwing an error
	 * @param checkDeps runs checks of dependent packages, see {@link #check()}
	 */
	public static void checkVersion(Version caller, String pkg, int major, int minor, int revision, boolean absentIsOk, boolean strict, boolean checkDeps) {
		// checks can be disabled using system property
		if(System.getProperty("disableVersionCheck") != null)
			return;
		
		Version ver = getVersion(pkg);
		if (ver == null) {
			if (!absentIsOk) throw new IllegalArgumentException("Package " + pkg + " not found, or without version info");
			return;
		}

		checkVersion(caller, ver, major, minor, revision, absentIsOk, strict, checkDeps);
	}	
	
	/**
	 * This is a workhorse method for checking other libraries wrapped by this library on which it depends 
	 * (within a given acceptable version range)
	 * @param caller  	information about the package version caller to display in the case of an error or <code>null</code>
	 * @param ver		version to check
	 * @param major		minimal major version
	 * @param minor		minimal minor version
	 * @param revision	minimal revision
	 */
	public static void checkVersion(Version caller, Version ver, int major, int minor, int revision) {
		checkVersion(caller, ver, major, minor, revision, false, true);
	}
	
	/**
	 * This is a workhorse method for checking other libraries wrapped by this library on which it depends 
	 * (within a given acceptable version range)
	 * @param caller  	information about the package version caller to display in the case of an error or <code>null</code>
	 * @param ver		version to check
	 * @param major		minimal major version
	 * @param minor		minimal minor version
	 * @param revision	minimal revision
	 * @param absentIsOk if <code>false</code>, dependent checks are run with {@linkplain Version#check()}
	 * @param strict 	if <code>false</code>, print a warning instead of throwing an error
	 */
	public static void checkVersion(Version caller, Version ver, int major, int minor, int revision, boolean absentIsOk, boolean strict) {
		checkVersion(caller, ver, major, minor, revision, absentIsOk, strict, !absentIsOk);
	}

	/**
	 * This is a workhorse method for checking other libraries wrapped by this library on which it depends 
	 * (within a given acceptable version range)
	 * @param caller  	information about the package version caller to display in the case of an error or <code>null</code>
	 * @param ver		version to check
	 * @param major		minimal major version
	 * @param minor		minimal minor version
	 * @param revision	minimal revision
	 * @param absentIsOk not used
	 * @param strict 	if <code>false</code>, print a warning instead of throwing an error
	 * @param checkDeps if <code>true</code>, run additional checks, see {@link #check()}
	 */
	@Deprecated
	public static void checkVersion(Version caller, Version ver, int major, int minor, int revision, boolean absentIsOk, boolean strict, boolean checkDeps) {
		// Passes when (major, minor, revision) of ver is lexicographically at least the
		// requirement. With 2.1_3 required, 2.2_0 and 3.0_0 pass but 2.1_2 fails.
		if (major <= ver.major && (major != ver.major || minor <= ver.minor) &&
			(major != ver.major || minor != ver.minor || revision <= ver.revision))
		{
			if (checkDeps) {
				ver.check();
			}
		} else {
			String msg;
			if (caller != null)
				msg = caller + " requires " + ver.project + " >= " + major + "." + minor + "_" + revision + " (got " + ver + ")";
			else
				msg = ver.project + " >= " + major + "." + minor + "_" + revision + " is required (got " + ver + ")";

			// Strict mode throws an Error. Otherwise a warning is printed on stderr and execution
			// continues.
			if (strict)
				throw new Error(msg);
			else
				System.err.println("Warning: " + msg);
		}
	}

	/**
	 * Setting disableVersionCheck to any value skips the check. An absent package returns silently
	 * only when absentIsOk is true; otherwise dep.version throws.
	 */
	public static void checkVersion(Version caller, Dependency dep, boolean absentIsOk, boolean strict, boolean checkDeps) {
		// checks can be disabled using system property
		if(System.getProperty("disableVersionCheck") != null) return;
		
		Version ver = dep.version(absentIsOk);
		if (ver == null) return;
		
		if (dep.major <= ver.major && (dep.major != ver.major || dep.minor <= ver.minor) &&
			(dep.major != ver.major || dep.minor != ver.minor || dep.revision <= ver.revision))
		{
			if (checkDeps) {
				ver.check();
			}
		} else {
			if (strict) 
				throw new Error(dep.msg(caller, ver));
			else 
				System.err.println("Warning: " + dep.msg(caller, ver));
		}
	}
	
	/**
	 * An absent package is always accepted here, and the found package's own checks are never run.
	 */
	private static void reverseCheck(Version caller, Dependency dep, boolean strict) {
		// checks can be disabled using system property
		if(System.getProperty("disableVersionCheck") != null) return;
		
		Version ver = dep.version(true);
		if (ver == null) return;
		
		if (dep.major <= ver.major && (dep.major != ver.major || dep.minor <= ver.minor) &&
			(dep.major != ver.major || dep.minor != ver.minor || dep.revision <= ver.revision))
		{ } else {
			if (strict) 
				throw new Error(dep.rev(caller, ver));
			else 
				System.err.println("Warning: " + dep.rev(caller, ver));
		}
	}
	
	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public String getProject() {
		return project;
	}

	public int getRevision() {
		return revision;
	}

	/**
	 * Executes checks for dependent Versions.
	 */
	protected void doChecks() { }

	/**
	 * Registers component info without warnings, then enables checks only for the duration of
	 * doChecks. The flag is reset even if a check throws.
	 */
	public void check() {
		initComponentInfo(false);
		try {
			enableChecks = true;
			doChecks();
		} finally {
			enableChecks = false;
		}
	}	
	
	@Override
	public String toString() {
		String s = project + "-" + major + "." + minor + "_" + revision;
		if (comment != null) s += comment;
		return s;
	}

	/**
	 * Expects a package name as args[0] and prints null if the package has no version.
	 */
	public static void main(String[] args) {
		System.out.println(Version.getVersion(args[0]));
	}
	
	@Override
	public int compareTo(Object arg0) {
		// Throws ClassCastException when the argument is not a Version.
		return compareTo((Version)arg0);
	}
	
	public int compareTo(Version v) {
		return compareTo(v.major, v.minor, v.revision);
	}
	
	/**
	 * Orders by major, then minor, then revision. Returns 1, -1 or 0.
	 */
	public int compareTo(int major, int minor, int revision) {
		if      (this.major > major) 		return 1;
		else if (this.major < major) 		return -1;
		else if (this.minor > minor)		return 1;
		else if (this.minor < minor)		return -1;
		else if (this.revision > revision)	return 1;
		else if (this.revision < revision)	return -1;
		else 								return 0;
	}

	public String getVersion() {
		// Uses dots throughout, so "1.2.3" here corresponds to "proj-1.2_3" from toString.
		return major + "." + minor + "." + revision;
	}
	
	public void log() {
		Logging.get("VERSION").info(this);
	}
	
	public void logAndCheck() {
		log();
		check();
	}

	private ComponentInfo readComponentInfo() {
		String pkg      = this.getClass().getPackage().getName();
		// Package "a.b" gives the resource "/a/b/component-info", looked up through this
		// subclass's class.
		String path     = "/" + pkg.replace('.', '/') + "/" + "component-info";
		Properties p 	= new Properties();
		InputStream in  = getClass().getResourceAsStream(path);
		Log log         = ComponentUtil.log; 

		// No file yields UNKNOWN, and a read failure yields INVALID. Both are shared singletons.
		if (in == null) {
			if (log.isDebugEnabled()) log.debug("No component information for module " + this.project);
			return ComponentInfo.UNKNOWN;
		}

		try {
			p.load(in);
			return new ComponentInfo(p);
		} catch (IOException e) {
			log.warn("IOException while reading component info for " + this.project);
			if (log.isDebugEnabled()) log.debug(e, e);
			return ComponentInfo.INVALID;
		} finally {
			try {
				in.close();
			} catch (IOException e) {}
		}
	}	
}
