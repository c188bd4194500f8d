/*
 * Exposes a package clone in a remote workspace, reading from two local sources and writing
 * through api.rest. Module instances and the work directory come from a raw map passed at
 * construction, while processes come from the "process" nodes of the inherited cfg. Lookups scan
 * those snapshots and wrap each entry in a new RestModuleInstance or RestProcess, with this
 * clone's getUrl() as the parent URL. The create methods post to the server and return a wrapper
 * built from the reply. They do not add it to the map or to cfg, so the streams show it only after
 * a fresh clone is loaded.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.impl.CfgPackageClone;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.Maps;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Stream;

public class RestPackageClone extends CfgPackageClone implements PackageClone {
	private final RestApi api;
	/**
	 * Raw server data kept apart from cfg; streamModuleInstances expects a list of maps under
	 * "moduleInstances", and getWorkDir expects a string under "workDir".
	 */
	private final Map map;
	
	public RestPackageClone(RestApi api, Config cfg) {
		// With this constructor the map starts empty, so getWorkDir yields null.
		this(api, cfg, new HashMap());
	}

	public RestPackageClone(RestApi api, Config cfg, Map map) {
		super(cfg);
		this.api = api;
		this.map = map;
	}
	
	@Override
	public String getWorkDir() {
		return (String) map.get("workDir");
	}

	@Override
	public Stream<RepoInstance> streamModuleInstances() {
		List<Map> list = (List)map.get("moduleInstances");
		// Each element becomes a PtyConfig and then a RestModuleInstance whose id comes from the
		// element's "id" entry.
		return list.stream().map(m -> new PtyConfig(m)).map(c -> new RestModuleInstance(getUrl(), api, c));
	}

	@Override
	public RepoInstance getModuleInstance(final String id, final boolean strict) {
		// findFirst stops the lazy stream at the first match, so only entries up to that one are
		// wrapped; with duplicate ids the earliest wins.
		Optional<RepoInstance> any = streamModuleInstances().filter(i -> i.getId().equals(id)).findFirst();
		if (any.isPresent()) {
			return any.get();
		}
		// A strict miss fails with a NoSuchElementException carrying the id; a non-strict miss
		// gives null.
		if (strict) {
			throw new NoSuchElementException(id);
		}
		return null;
	}

	@Override
	public Stream<Process> streamProcesses() {
		return cfg.getNodes("process").stream().map(ps -> new RestProcess(getUrl(), api, ps));
	}

	@Override
	public Process getProcess(String id, boolean strict) {
		Optional<Process> any = streamProcesses().filter(i -> i.getId().equals(id)).findFirst();
		if (any.isPresent()) {
			return any.get();
		}
		if (strict) {
			throw new NoSuchElementException(id);
		}
		return null;
	}

	@Override
	public boolean hasProcessId(String id) {
		// Uses the non-strict lookup, so a missing id gives false rather than an exception.
		return getProcess(id, false) != null;
	}

	@Override
	public Process createProcess(ProcessType type, String id) {
		try {
			// The new id is sent as both ID and ID_PREFIX, along with the type, and the reply is
			// read with the process schema; any failure is rethrown unchecked.
			Config cfg = api.rest.postAndGetConfig(getUrl() + "/process", Maps.mapify(S.Process.ID, id, S.Process.ID_PREFIX, id,
					S.Process.TYPE, type), S.Process._SCHEMA);
			return new RestProcess(getUrl(), api,  cfg);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public RestProcess createProcess(Config cfg) {
		Config rep = api.rest.postAndGetConfig(getUrl() + "/process", cfg.toProperties(), S.Process._SCHEMA);
		return new RestProcess(getUrl(), api,  rep);
	}

	public RestProcess createProcessAtx(String atx) {
		return createProcess(Configs.parseATX(new String[]{atx}));
	}

	@Override
	public String getUrl() {
		// An absolute path that does not depend on any parent; for example, id "p1" gives
		// "/api/workspace/packageClone/p1".
		return "/api/workspace/packageClone/" + getId();
	}
	
	@Override
	public ModuleInstance deleteInstance(String instanceId) {
		throw new IllegalStateException("TODO");
	}

	@Override
	public Process deleteProcess(String processId) {
		throw new IllegalStateException("TODO");
	}

	@Override
	public void setEnvSchema(Schema schema) {
		throw new IllegalStateException("TODO");
	}
	@Override
	public void setInstallSchema(Schema schema) {
		throw new IllegalStateException("TODO");
	}
	@Override
	public boolean isDevVersion() {
		return false;
	}
	@Override
	public Schema getInstallSchema() {
		throw new IllegalStateException("TODO");
	}
	@Override
	public Collection<RepoInstance> getModuleInstances(Distribution dis) {
		throw new RuntimeException("TODO");
	}
	@Override
	public Collection<RepoInstance> getModuleInstances(Distribution dis, String processId) {
		throw new RuntimeException("TODO");
	}
	@Override
	public File getFile() {
		return null;
	}

	@Override
	public void save() {
		// Unlike RestModuleInstance.save, the server's reply replaces cfg here.
		cfg = api.rest.postAndGetConfig(getUrl(), cfg, _SCHEMA);
	}

	@Override
	public Schema getEnvSchema() {
		return null;
	}

	public RestModuleInstance createInstanceAtx(String... atx) {
		Config cfg = Configs.parseATX(atx);
		// The parsed config gets the module-instance schema before it is serialized and posted.
		cfg.setSchema(S.ModuleInstance._SCHEMA);
		return createInstance(cfg);
	}
	
	@Override
	public RestModuleInstance createInstance(Config cfg) {
		// The reply map becomes the new instance's snapshot, so its id and its accessors reflect
		// what the server returned.
		Map<String, Object> rep = (Map) api.rest.post(getUrl() + "/instance", cfg.toJSON());
		return new RestModuleInstance(getUrl(), api, new PtyConfig(rep));
	}
	
	@Override
	public RestModuleInstance createInstance(Config module, String containerId) {
		// The request carries only the container id and the module node.
		Config cfg = Configs.create(S.ModuleInstance.CONTAINER_ID, containerId);
		cfg.addNode("module", module);		
		
		Map<String, Object> rep = (Map) api.rest.post(getUrl() + "/instance", cfg.toJSON());
		return new RestModuleInstance(getUrl(), api, new PtyConfig(rep));
	}

	@Override
	public File getDir() {
		throw new RuntimeException("N/A");
	}	
}
