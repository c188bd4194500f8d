/*
 * Maps free-form architecture names, such as the JVM's os.arch property, onto a fixed set of known
 * architectures. forInput walks the alias table in order and returns the first entry whose
 * lower-cased alias set contains the lower-cased input. Anything unmatched becomes an UnknownArch,
 * which reports "unknown" as its canonical name but keeps the raw input for toString.
 */
package com.dorsavia.platforms.impl;

import com.dorsavia.platforms.Architecture;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Architectures {

	/**
	 * Each entry also accepts its own canonical name, so both "x86-64" and "AMD64" resolve to
	 * X86_64.
	 */
	private static final List<AliasedArch> KNOWN_ARCHITECTURES = Arrays.asList(
			new AliasedArch(KnownArch.X86, "x86", "i386", "ia-32", "i686"),
			new AliasedArch(KnownArch.X86_64, "x86-64", "x86_64", "amd64", "x64")
		);

	public static Architecture forInput(String name) {
		for (AliasedArch aliased : KNOWN_ARCHITECTURES)
			if (aliased.isAlias(name))
				return aliased.getCanonical();

		// A null name never gets here: isAlias throws a NullPointerException first, when it calls
		// toLowerCase.
		return new UnknownArch(name);
	}

	public static Architecture current() {
		return forInput(System.getProperty("os.arch"));
	}

	private enum KnownArch implements Architecture {
		X86("x86") { @Override public boolean is32() { return true; } },
		X86_64("x86-64") { @Override public boolean is64() { return true; } };
		
		private final String name;
		KnownArch(String name) {
			this.name = name;
		}
		@Override public final String canonicalName() {
			return name;
		}
		@Override public boolean is32() { return false; }
		@Override public boolean is64() { return false; }
	}
	
	private static final class UnknownArch implements Architecture {
		
		private final String name;

		private UnknownArch(String name) {
			this.name = name;
		}

		@Override public String canonicalName() { return "unknown"; }
		@Override public boolean is32() { return false; }
		@Override public boolean is64() { return false; }
		@Override public String toString() { return name; }
	}
	
	private static final class AliasedArch {
		
		private final Architecture canonical;
		private final Set<String> aliases = new HashSet<>();
		
		AliasedArch(Architecture canonical, String ... aliases) {
			this.canonical = canonical;
			// Only the alias strings are lower-cased; the canonical names are stored as given,
			// which works because both are already lower case.
			this.aliases.add(canonical.canonicalName());
			for (String alias : aliases)
				this.aliases.add(alias.toLowerCase());
		}
		
		Architecture getCanonical() {
			return canonical;
		}
		
		boolean isAlias(String name) {
			return aliases.contains(name.toLowerCase());
		}
	}
}
