/*
 * Represents a host as a Config holding identity, aliases, network, agent paths, monitoring and
 * acceptor settings, and route nodes that each pair a network with an address. The four-argument
 * constructor builds a minimal Config and adds one route for the host's own network. Route
 * lookups, JDK executable lookups and XML output all read that same Config. asConfig(), toConfig()
 * and write() expose it directly rather than a copy, and save() does nothing.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.HasPropertyValues;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.soa.impl.AbstractHostInfo;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class CfgHost extends AbstractHostInfo implements Host, S.Host {

	private static final Log log = Logging.get(CfgHost.class);
	protected Config cfg;

	public CfgHost(Config cfg) {
		this.cfg = cfg;
	}

	public CfgHost(String id, String name, String network, String ip) {
		// Builds a Config holding only the id, name and network, then records ip as the address on
		// that network, so getAddressFromNetwork(network) returns it.
		this(Configs.create(ID, id, S.Host.NAME, name, NETWORK, network));
		addRoute(network, ip);
	}

	public void addRoute(String network, String ip) {
		cfg.addNode("route", Configs.create(S.Host.route.NETWORK, network, S.Host.route.ADDRESS, ip));
	}

	@Override
	public long getMonitorPeriod() {
		return MONITOR_PERIOD.get(cfg);
	}

	@Override
	public String getPortRange() {
		return PORT_RANGE.get(cfg);
	}

	@Override
	public String getSystem() {
		return SYSTEM.get(cfg);
	}

	@Override
	public String getId() {
		return ID.get(cfg);
	}

	@Override
	public String getName() {
		return S.Host.NAME.get(cfg);
	}

	@Override
	public Collection<String> getAliases() {
		return S.Host.ALIASES.getList(cfg);
	}

	@Override
	public String getNetwork() {
		return S.Host.NETWORK.get(cfg);
	}

	@Override
	public String getBackupHostId() {
		return BACKUP_HOST_ID.get(cfg);
	}

	@Override
	public boolean isHostDown() {
		return HOST_DOWN.get(cfg);
	}

	@Override
	public List<Config> getRouteConfig() {
		return cfg.getNodes("route");
	}

	@Override
	public File getDir() {
		throw new IllegalStateException("N/A");
	}

	@Override
	public String getAgentHome() {
		return AGENT_HOME.get(cfg);
	}

	@Override
	public String getLogRootDir() {
		return LOG_ROOT_DIR.get(cfg);
	}

	@Override
	public String getLogArchiveDir() {
		return LOG_ARCHIVE_DIR.get(cfg);
	}

	@Override
	public String getAgentUser() {
		return S.Host.AGENT_USER.get(cfg);
	}

	@Override
	public String getJavaExecutable() {
		return JAVA_EXECUTABLE.get(cfg);
	}

	@Override
	public String getJavaExecutable(int jdkVersion) {
		// Returns the executable of the first jdk node whose version equals jdkVersion. With no
		// match, for example version 21 on a host that lists only 11 and 17, it falls back to the
		// host-wide executable.
		for(Config n:this.cfg.getNodes(jdk._SCHEMA.getName())){
			if(jdk.JDK_VERSION.getInt(n)== jdkVersion)
				return jdk.JAVA_EXECUTABLE.getString(n);
		}
		return getJavaExecutable();
	}

	@Override
	public Map<String, String> getJavaPaths() {

		// Keys are version text, not numbers. When two jdk nodes share a version, the merge
		// function logs a warning and keeps the later one, so toMap does not throw on duplicates.
		return cfg.getNodes(jdk._SCHEMA.getName())
				.stream()
				.collect(Collectors.toMap(
						S.Host.jdk.JDK_VERSION::getString,
						S.Host.jdk.JAVA_EXECUTABLE::getString,
						(u,v) -> {log.warn("Duplicate jdkVersion found in host %s : %s + %s", getId(), u, v); return v; }));


	}

	@Override
	public String getPsrvHost() {
		return PSRV_HOST.get(cfg);
	}

	@Override
	public Config asConfig() {
		return toConfig();
	}

	@Override
	public void save() {

	}

	@Override
	public boolean isAcceptor() {
		return ACCEPTOR.getBool(cfg);
	}

	@Override
	public long getConnectPeriod() {
		return CONNECT_PERIOD.getMillis(cfg);
	}

	@Override
	public String getConnectToken() {
		return TOKEN.get(cfg);
	}

	@Override
	public int getAcceptorPort() {
		return PORT.getInt(cfg);
	}

	@Override
	public HasPropertyValues getPropertiesMgr() {
		return null;
	}

	@Override
	public void setBackUpHostId(String id) {
		BACKUP_HOST_ID.set(cfg, id);
	}

	@Override
	public String getAddressFromNetwork(String networkId) {
		// networkId must not be null, since equals is called on it. The first route on that
		// network wins, and null is returned when none match. getRoutes() differs because a later
		// route overwrites an earlier one in its map: with routes (lan, A) then (lan, B), this
		// returns A, while getRoutes() maps lan to B.
		return cfg.streamNodes("route")
				.filter(r->networkId.equals(S.Host.route.NETWORK.get(r)))
				.findFirst()
				.map(S.Host.route.ADDRESS::get)
				.orElse(null);
	}

	@Override
	public Map<String, String> getRoutes() {
		Map<String,String> res = new HashMap<>();
		for(Config r:cfg.getNodes("route"))
			res.put(S.Host.route.NETWORK.get(r), S.Host.route.ADDRESS.get(r));
		return res;
	}

	@Override
	public Properties toClientProperties(String networkId) {
		// The single host property carries the address that getAddressFromNetwork() finds for
		// networkId.
		return PropertiesUtils.create("host", getAddressFromNetwork(networkId));
	}

	@Override
	public Config toConfig() {
		return this.cfg;
	}

	@Override
	public void write(XMLWriter w, String nodeName) {
		this.cfg.dumpInto(w,nodeName);
	}

	@Override
	public String toString() {
		// The routes map is built anew on each call.
		return String.format("CfgHost[id=%s name=%s %s %s]", getId(), getName(), getRoutes(), getAliases());
	}

}
