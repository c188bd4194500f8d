/*
 * Names a package id and version with install flags and a Config form; Jackson leaves out fields
 * that hold default values.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;

@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public interface PackageRule {

	String getPackageId();

	String getVersion();

	boolean isInstalledByDefault();

	boolean isRequired();

	boolean isOneRequired();

	String getPackageClass();

	@JsonProperty("isModified")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    boolean isModified();

    @JsonProperty("isDelete")
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    boolean isDelete();

	Config asConfig();

	default VersionedPackage toPackage(Repository repo)
	{
		// Two lookups in sequence: the package by id in the repository, then this rule's version
		// on that package.
		return repo.getPackage(getPackageId()).getVersion(getVersion());
	}
}
