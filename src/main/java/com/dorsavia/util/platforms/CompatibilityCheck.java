/*
 * Defines rules that judge a JVMVersion by its major and update numbers, each giving a warning
 * text and a suggested minimum version for a major line. One rule rejects majors below 7; the
 * other rejects update ranges of 6, 7 and 8.
 */
package com.dorsavia.util.platforms;

/**
 * This is a private class that is subject to change at any moment.
 */
interface CompatibilityCheck {
	boolean isCompatible(JVMVersion jvmVersion);
	String getMessage(JVMVersion version);
	JVMVersion getRecommended(final int version);
	
	
	public class Java7 implements CompatibilityCheck {
		@Override
		public boolean isCompatible(final JVMVersion jvmVersion) {
			return jvmVersion.getVersion() >= 7;
		}
		
		@Override
		public String getMessage(final JVMVersion version) {
			return  "older than 1.7, no longer supported by Oracle and some features won't be available (binlog, ...).";
		}
		
		@Override
		public JVMVersion getRecommended(final int major) {
			// Null means this rule has no suggestion for that major.
			if (major <= 6) return new JVMVersion("1.7.0_0");
			return null;
		}
	}
	
	
	
	/**
	 * Checks for JVM updates with broken XML parsing.
	 */
	public class XML implements CompatibilityCheck {
		@Override
		public boolean isCompatible(final JVMVersion jvmVersion) {
			final int major = jvmVersion.getVersion();
			final int update = jvmVersion.getUpdate();
			// Update ranges are inclusive: 7 with update 70 fails, while 7 with update 76 passes.
			if (major == 6 && update >= 81) return false;
			if (major == 7 && update >= 66 && update <= 75) return false;
			if (major == 8 && update >= 20 && update <= 30) return false;
			return true;
		}
		
		@Override
		public String getMessage(final JVMVersion version) {
			return (version.getVersion() == 6) 
					? "XML parsing is broken in 1.6.0_81. As 1.6 updates > 45 are not public, we do not have fix version."
					: "XML parsing is broken in 1.7.0_[66 to 75] and 1.8.0_[20 to 30].";
		}
		
		@Override
		public JVMVersion getRecommended(final int major) {
			// Majors 6 and 7 are both pointed at 1.7.0_76; majors above 8 get null.
			if (major <= 7) return new JVMVersion("1.7.0_76");
			if (major == 8) return new JVMVersion("1.8.0_31");
			return null;
		}
	}
}
