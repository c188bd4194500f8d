/*
 * Wraps a Java version string, parsed by JVMVersions, and runs it through a fixed list of
 * compatibility checks to decide whether it is compatible, log warnings, and pick an advised
 * version. The checks are shared by getAdvised, isCompatible and checkCompatibility, and their
 * array order sets the order of warnings.
 */
package com.dorsavia.util.platforms;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.platforms.impl.JVMVersions;

/**
 * JVMVersion – a private implementation that is subject to change at any time.
 */
public final class JVMVersion implements Comparable<JVMVersion> {
	private static final Log log = Logging.get(JVMVersion.class);
	
	private static final CompatibilityCheck[] CHECKS = new CompatibilityCheck[] {
			new CompatibilityCheck.Java7(),
			new CompatibilityCheck.XML(),
	};
	
	private final com.dorsavia.platforms.JVMVersion jvmVersion;
	private final String version;
	
	
	/**
	 * Keeps the greatest recommendation under compareTo; for major 6 the checks offer 1.7.0_0 and
	 * 1.7.0_76, and the greater is returned. Returns null when no check suggests anything, as for
	 * major 9.
	 */
	public static String getAdvised(final int major) {
		JVMVersion advised = null;
		for (final CompatibilityCheck check : CHECKS) {
			final JVMVersion rec = check.getRecommended(major);
			if (null != rec && (null == advised || (advised.compareTo(rec) < 0))) {
				advised = rec;
			}
		}
		
		if (null == advised) return null;
		return advised.toString();
	}

	
	
	public static JVMVersion current() {
		return new JVMVersion(System.getProperty("java.version"));
	}
	
	
	/**
	 * Package-private; the raw string is kept for toString and log messages.
	 */
	JVMVersion(String version) {
		this.version = version;
		this.jvmVersion = JVMVersions.of(version);
	}
	
	public int getVersion() {
		return jvmVersion.major();
	}
	
	public int getUpdate() {
		return jvmVersion.minor();
	}
	
	public boolean isJava7() {
		return jvmVersion.major() == 7;
	}
	
	public boolean isJava8() {
		return jvmVersion.major() == 8;
	}
	
	
	public boolean isCompatible() {
		if (jvmVersion.major() <= 0) return false;	// unknown JVM.
		
		boolean compatible = true;
		for (final CompatibilityCheck check : CHECKS) {
			// Non-short-circuit &= runs every check even after one fails.
			compatible &= check.isCompatible(this);
		}
		return compatible;
	}
	
	
	public void checkCompatibility(final Log log) {
		if (isCompatible()) {
			if (log.isDebugEnabled()) {
				log.debug("Java %s has no known compatibility issue with dorsavia components.", version);
			}
			return;
		}
		
		// Reached only after isCompatible failed, so a non-positive major here marks an unparsed
		// version rather than a real issue.
		if (jvmVersion.major() <= 0) {
			log.info("Unable to get version from '%s': cannot check compatibility.", version);
			return;
		}
		
		boolean potentialCompatibilityIssue = false;
		for (final CompatibilityCheck check : CHECKS) {
			if (!check.isCompatible(this)) {
				log.warn("Java %s: %s", version, check.getMessage(this));
				potentialCompatibilityIssue = true;
			}
		}
		
		if (potentialCompatibilityIssue) {
			log.warn("Potential issues with %s: see documentation (known compatibility issues section) for details.", version);
		}
	}
	
	
	@Override
	public int compareTo(final JVMVersion o) {
		return jvmVersion.compareTo(o.jvmVersion);
	}
	
	
	@Override
	public String toString() {
		return version;
	}
}
