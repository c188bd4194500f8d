package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.File;
import java.util.List;

public interface ModuleInfo {

	/**
	 * Defaults to the module name, so two modules with the same name get the same id unless an
	 * implementation overrides this.
	 */
	default String getId()
	{
		return getName();
	}

	String getOrg();

	/**
	 * list of organizations that have uploaded this module to the PackageServer.
	 * @return orgs
	 */
	List<String> getOrgs();

	String getName();

	String toXML();

	@JsonIgnore
	List<String> getRevisions();

	/**
	 * category of the module.
	 * @return category
	 */
	String getCategory();

	String getLatestRev();

	@JsonInclude(JsonInclude.Include.NON_DEFAULT)
	boolean isDeprecated();

	void updateCategory(String category);

	void save();

	@JsonIgnore
	File getDir();

	@JsonIgnore
	File getFile();
}
