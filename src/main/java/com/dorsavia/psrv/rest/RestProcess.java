/*
 * Presents one process of a remote package clone, keeping its state in the inherited cfg snapshot
 * and reaching the server through the RestTool taken from the api. Every server call is addressed
 * to getUrl() or a path below it, and that URL is built from the parent clone's URL and the
 * process id. Save, reload, setDeps, delete, start and stop each issue one request. Only reload
 * replaces cfg; the other writes leave it unchanged.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.rest.RestTool;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.LogLevels;
import com.dorsavia.psrv.repo.impl.CfgLogLevels;
import com.dorsavia.psrv.repo.impl.CfgProcess;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class RestProcess extends CfgProcess {
	private final String parentUrl;
	private final RestTool rest;
	private final RestFileAccessor files;
	
	public RestProcess(String parentUrl, RestApi api, Config cfg) {
		// The id is read from cfg's "id" entry, so cfg must hold it.
		super(null, cfg.getString("id"), cfg);
		// parentUrl must be set before files is built, because getUrl reads it.
		this.parentUrl = parentUrl;
		this.rest = api.rest;
		this.files = new RestFileAccessor(rest, getUrl());
	}

	@Override
	public FileManager getFileManager() {
		return files;
	}
	
	@Override
	public Config getExtraProperties() {
		throw new IllegalStateException("TODO");
	}
	
	@Override
	public void setExtraProperties(Config config) {
		throw new IllegalStateException("TODO");
	}
	
	@Override
	public File getDir() {
		throw new IllegalStateException("N/A");
	}
	
	@Override
	public Collection<Dependency> getComputedDeps() {
		throw new IllegalStateException("TODO");
	}

	@Override
	public void setComputedDeps(Collection<Dependency> newDeps) {
		throw new RuntimeException("Not doable via REST, please use FSProcess");
	}
	
	@Override
	public Collection<Dependency> getDependencies() {
		throw new IllegalStateException("TODO");
	}
	
	@Override
	public void setLogLevels(Map<String, String> cfg) {
		throw new IllegalStateException("TODO");
	}
	
	@Override
	public LogLevels getLogLevels() {
		// Reads the cached "debugLoggers" node, so it reflects the server only as of the last
		// reload or construction.
		return new CfgLogLevels(cfg.getNode("debugLoggers", false));
	}
	
	public void reload() {
		this.cfg = rest.getConfig(getUrl(), S.Process._SCHEMA);
	}

	@Override
	public void setDeps(List<Dependency> deps) {
		rest.postJSON(getUrl() + "/deps", deps);
	}
	
	@Override
	public String getDepsXML() {
		throw new IllegalStateException("TODO");
	}

	@Override
	public String getUrl() {
		// For parentUrl "/api/workspace/packageClone/p1" and id "pr1" this gives
		// "/api/workspace/packageClone/p1/process/pr1".
		return parentUrl + "/process/" + getId();
	}
	
	@Override
	public void save() {
		rest.postMap(getUrl(), cfg.toProperties());
	}

	public void delete() throws Exception {
		rest.delete(getUrl());
	}
	
	public void start() throws Exception {
		// Posts an empty JSON object and reads the reply as a map; an errorCount of 2, for
		// example, makes the call throw with the whole reply in the message, while 0 returns
		// normally.
		Map map = (Map) rest.post(getUrl() + "/agent/start", "{}");	
		if (((Number) map.get("errorCount")).intValue() > 0) {
			throw new Exception("Error: " + map);
		}
	}

	public void stop() throws Exception {
		Map map = (Map) rest.post(getUrl() + "/agent/stop", "{}");
		if (((Number) map.get("errorCount")).intValue() > 0) {
			throw new Exception("Error: " + map);
		}
	}


}
