/*
 * Presents a process group on a remote server, holding its state in the inherited cfg snapshot.
 * The reload, save and delete methods address the path that Urls.PROCESS_GROUP builds from the
 * group id. setEnabled instead posts to a sub-path of getUrl() and then reloads so the snapshot
 * follows the server.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.rest.RestTool;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.impl.CfgProcessGroup;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class RestProcessGroup extends CfgProcessGroup {
	private final RestTool rest;
	private final RestApi api;
	
	public RestProcessGroup(RestApi api, Config cfg) {
		super(cfg.getString("id"), cfg);
		this.rest = api.rest;
		this.api = api;
	}
	
	public void reload() {
		// Replaces the whole snapshot with a GET whose reply is read through the process-group
		// schema.
		this.cfg = api.rest.getConfig(Urls.PROCESS_GROUP(getId()), S.ProcessGroup._SCHEMA);
	}
	
	@Override
	public void save() {
		// Sends the local snapshot as JSON; the reply is not read back into cfg.
		rest.post(Urls.PROCESS_GROUP(getId()), cfg.toJSON());
	}

	@Override
	public Environment getEnvironment() {
		throw new RuntimeException("N/A");
	}

	@Override
	public File getDir() {
		throw new IllegalStateException("N/A");
	}
	
	@Override
	public void setInstallProps(Config installProps) {
		throw new IllegalStateException("N/A");
	}
	@NotNull
	@Override
	public Config getInstallProps() {
		throw new IllegalStateException("N/A");
	}
	
	public void delete() throws Exception {
		rest.delete(Urls.PROCESS_GROUP(getId()));
	}
	
	public void setEnabled(boolean enabled) {
		// Posts with no body to "/enable" or "/disable"; the reload that follows makes the
		// snapshot show the server's new state.
		rest.post(getUrl() + (enabled ? "/enable" : "/disable"), null);
		reload();
	}

	@Override
	public Stream<Process> streamProcesses() {
		throw new RuntimeException("TODO");
	}
	
	@Override
	public Process getProcess(String id, boolean strict) {
		throw new RuntimeException("TODO");
	}

	@Override
	public boolean hasProcessId(String id) {
		throw new RuntimeException("TODO");
	}

}
