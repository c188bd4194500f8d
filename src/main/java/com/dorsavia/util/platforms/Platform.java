package com.dorsavia.util.platforms;

/**
 * Platform information, an immutable class allowing to retrieve a possible relative path where native libs
 * corresponding to current platform could be found (see {@link #getKey()} method).
 * 
 * The instance of this class corresponding to the current platform can be retrieved using {@link #CURRENT}.
 * 
 * <p>If a platform is not supported no error will occur, and {@link #CURRENT} will be an unsupported platform
 * whose {@link #getLibName(String)} method throws an {@link UnsupportedOperationException}.</p>
 * 
 * <p>Note: support of JVM is provided elsewhere ({@link JVMVersion}).</p>
 */
public abstract class Platform {
	/**
	 * Computed once at class initialisation, so a platform change while running is not seen.
	 */
	public static final Platform CURRENT = current();
	
	
	protected final String realOS;
	protected final String realArch;
	
	/**
	 * Normalized name of the operating system in use, one of the {@link OperatingSystem} values.
	 */
	protected final String os;
	
	/**
	 * Normalized architecture of the system in use, one of the {@link Architecture} values.
	 */
	protected final String arch;
	
	
	/**
	 * Construct a new Platform object with the supplied name of operating system and architecture.
	 * 
	 * @param os  name of the operating system, as returned by System.getProperty("os.name")
	 * @param arch  name of the architecture, as returned by System.getProperty("os.arch")
	 * @param normalizedOS  normalized operating system name
	 * @param normalizedArch  normalized architecture name
	 */
	protected Platform(final String os, final String arch, final String normalizedOS, final String normalizedArch) {
		this.realOS = os;
		this.realArch = arch;
		this.os = normalizedOS;
		this.arch = normalizedArch;
	}

	
	/**
	 * Return the normalized name of the operating system in use.
	 */
	public String getOperatingSystem() {
		return this.os;
	}
	
	
	/**
	 * Return the normalized architecture in use, one of "x86", "x86-64" or "unknown".
	 */
	public String getArchitecture() {
		return this.arch;
	}
	
	
	/**
	 * Return a name for a library with a correct lib prefix/suffix.
	 */
	public abstract String getLibName(final String baseName);
	
	/**
	 * Get the current Platform.
	 *
	 * @see #CURRENT
	 */
	private static Platform current() {
		final String realOS = System.getProperty("os.name");
		final String realArch = System.getProperty("os.arch");
		
		final String os = realOS.toLowerCase();
		final String arch = Architecture.normalized();
		// An unknown architecture makes the platform unsupported even when the OS is recognised.
		if (Architecture.UNKNOWN.equals(arch)) return new UnsupportedPlatform(realOS, realArch);
		
		// os is lowercased, so "Windows 10" and "Linux" both match the lowercase constants.
		if (os.contains(OperatingSystem.WINDOWS)) return new Windows(realOS, realArch, arch);
		if (os.contains(OperatingSystem.LINUX)) return new Linux(realOS, realArch, arch);
		// Matched on "sunos" because that is what os.name reports, while the normalized name stays
		// "solaris".
		if (os.contains("sunos")) return new Solaris(realOS, realArch, arch);

		return new UnsupportedPlatform(realOS, realArch);
	}
		
	
	/**
	 * Defaults to false; each supported subclass overrides only its own flag, so
	 * UnsupportedPlatform answers false to all three.
	 */
	public boolean isWindows() {
		return false;
	}
	
	public boolean isLinux() {
		return false;
	}
	
	public boolean isSolaris() {
		return false;
	}
	
	
	/**
	 * Return an os and architecture specific key, to be appended in resources path, when looking for a lib, schema ...),
	 * which will be like "windows_x86-64".
	 */
	public String getKey() {
		// Yields names such as "linux_x86-64" or "windows_x86"; an unsupported platform gives
		// "unknown_unknown".
		return this.os + '_' + this.arch;
	}
	
	
	@Override
	public String toString() {
		// Produces the same text as getKey.
		return String.format("%s_%s", this.getOperatingSystem(), this.getArchitecture());
	}
	
	
	private static class Windows extends Platform {
		protected Windows(final String os, final String arch, final String nArch) {
			super(os, arch, OperatingSystem.WINDOWS, nArch);
		}
		
		
		@Override
		public String getLibName(final String baseName) { return baseName + ".dll"; }
		
		@Override
		public boolean isWindows() { return true; }
	}
	
	
	private static class Linux extends Platform {
		protected Linux(final String os, final String arch, final String nArch) {
			super(os, arch, OperatingSystem.LINUX, nArch);
		}
		
		@Override
		public String getLibName(final String baseName) { return "lib" + baseName + ".so"; }

		@Override
		public boolean isLinux() { return true; }
	}
	
	
	private static class Solaris extends Platform {
		protected Solaris(final String os, final String arch, final String nArch) {
			super(os, arch, OperatingSystem.SOLARIS, nArch);
		}
		
		@Override
		public String getLibName(final String baseName) { return "lib" + baseName + ".so"; }

		@Override
		public boolean isSolaris() { return true; }
	}
	
	
	/**
	 * Keeps the real OS and arch names but normalizes both to UNKNOWN.
	 */
	private static class UnsupportedPlatform extends Platform {
		protected UnsupportedPlatform(final String os, final String arch) {
			super(os, arch, OperatingSystem.UNKNOWN, Architecture.UNKNOWN);
		}
		
		/**
		 * Throws instead of guessing a file name, so any extract or load of a library fails at
		 * once on this platform.
		 */
		@Override
		public String getLibName(final String baseName) { throw new UnsupportedOperationException("Unknown os '" + this.os + "' and arch '" + this.arch + "'."); }
	}
}
