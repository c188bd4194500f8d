/*
 * Holds one dependency: organisation, name, revision, an optional configuration and a path that
 * can be set after construction. Its shorthand form is "org:name:rev" with ":conf" added when
 * present. Ordering compares revisions only, while equality compares all five fields. validate and
 * isValid accept every instance.
 */
package com.dorsavia.psrv.util.ivy;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.S0;
import com.dorsavia.psrv.api.util.RevisionComparator;

import java.util.Objects;

@SuppressWarnings({"RedundantIfStatement", "rawtypes"})
public class BasicDependency implements Dependency {

	private final String org;
	private final String name;
	private final String rev;
	// path is the only field set after construction, through setPath.
	private String path;
	private String conf;

	public BasicDependency(String org, String name, String rev, String conf) {
		this.org = org;
		this.name = name;
		this.rev = rev;
		this.conf = conf;
	}

	@Override
	public String getOrg() {
		return org;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getRevision() {
		return rev;
	}

	@Override
	public String getConf() {
		return conf;
	}

	@Override
	public String toShortHandString() {
		// For example, "org.example", "lib", "1.2" and conf "runtime" give
		// "org.example:lib:1.2:runtime". With a null conf the result is "org.example:lib:1.2".
		String s = getOrg() + ":" + getName() + ":" + getRevision();
		if (conf == null) {
			return s;
		}
		else {
			return s + ":" + conf;
		}
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public Config asConfig() {
		// Exports all five fields under the S0.Dependency keys, including conf and path even when
		// they are null.
		return Configs.create(
				S0.Dependency.ORG, org,
				S0.Dependency.NAME, name,
				S0.Dependency.REV, rev,
				S0.Dependency.CONF, conf,
				S0.Dependency.PATH, path);
	}

	@Override
	public void validate() {
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public String getEnclosingModule() {
		return null;
	}

	@Override
	public int compareTo(Dependency dep) {
		// Only revisions are compared, so dependencies with different org or name but the same
		// revision compare as 0.
		return RevisionComparator.INSTANCE.compare(getRevision(), dep.getRevision());
	}

	public void setPath(String path) {
		this.path = path;
	}

	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Classes must match exactly, so subclasses are never equal to a BasicDependency.
		if (o == null || getClass() != o.getClass()) return false;

		BasicDependency that = (BasicDependency) o;

		// org, name and rev are dereferenced directly, so they must be non-null for equals and
		// hashCode.
		if (!org.equals(that.getOrg())) return false;
		if (!name.equals(that.getName())) return false;
		if (!rev.equals(that.getRevision())) return false;
		if (!Objects.equals(conf, that.getConf())) return false;
		return Objects.equals(path, that.getPath());

	}

	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier hash over org, name, rev and path. conf is left out, so
		// objects that differ only in conf hash the same.
		int result = org.hashCode();
		result = 31 * result + name.hashCode();
		result = 31 * result + rev.hashCode();
		result = 31 * result + (path != null ? path.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return toShortHandString();
	}
}
