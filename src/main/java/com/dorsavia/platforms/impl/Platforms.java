/*
 * Pairs an operating system with an architecture to form a Platform. Its key joins both canonical
 * names with an underscore, and its library file names come from the operating system.
 */
package com.dorsavia.platforms.impl;

import com.dorsavia.platforms.Architecture;
import com.dorsavia.platforms.OperatingSystem;
import com.dorsavia.platforms.Platform;

public final class Platforms {

	/**
	 * Detected once, during class initialisation, from os.name and os.arch; every later call to
	 * current() returns this same object.
	 */
	private static final Platform CURRENT = newPlatform(OperatingSystems.current(), Architectures.current());
	
	public static Platform current() {
		return CURRENT;
	}
	
	public static Platform newPlatform(final OperatingSystem system, final Architecture arch) {
		return new DefaultPlatform(system, arch);
	}

	private static class DefaultPlatform implements Platform {

		private final OperatingSystem system;
		private final Architecture architecture;
		
		private DefaultPlatform(OperatingSystem system, Architecture arch) {
			this.system = system;
			this.architecture = arch;
		}
		
		@Override public OperatingSystem getOperatingSystem() {
			return system;
		}

		@Override public Architecture getArchitecture() {
			return architecture;
		}

		@Override public String getPlatformKey() {
			// For example "linux_x86-64", or "unknown_unknown" when neither part was recognised.
			return system.canonicalName() + "_" + architecture.canonicalName();
		}

		@Override public String getLibFileName(String libName) {
			return system.getSharedLibFilename(libName);
		}
	}
}
