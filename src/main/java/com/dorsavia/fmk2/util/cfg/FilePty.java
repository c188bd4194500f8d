/*
 * Converts File values to and from stored path strings, with a null cfg falling back to the
 * default path.
 */
package com.dorsavia.fmk2.util.cfg;

import java.io.File;

/**
 * A File property, stored as its absolute path
 */
public class FilePty extends AbstractProperty<File> {


	public FilePty(String name, boolean required) {
		super(PtyType.FILE, name, required);
	}
	public FilePty(String name, File deflt) {
		// The default is made absolute at construction against the current working directory, and
		// a null deflt cannot be accepted here.
		super(PtyType.FILE, name, deflt.getAbsolutePath());
	}
	public FilePty(Config meta) {
		super(PtyType.FILE, meta);
	}

	@Override
	public File get(Config cfg) {
		return cfg == null ? getDefault() : cfg.get(this);
	}

	private File getDefault() {
		return defaultValue == null ? null : toFile(defaultValue);
	}
	@Override
	public void set(Config cfg, File value) {
		// A relative File is resolved at set time, so the stored string never depends on a later
		// working directory.
		String s = value != null ? value.getAbsolutePath() : null;
		cfg.set(this, s);
	}

	public File toFile(String value) {
		return value == null ? null : new File(value);
	}

	@Override
	public File fromString(String value) {
		return toFile(value);
	}

}
