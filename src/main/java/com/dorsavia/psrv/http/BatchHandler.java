/*
 * Edits the dependencies of many processes and module instances of one package clone in a single
 * request. The addDep route appends one dependency to each listed process that lacks it. The deps
 * route applies revision changes to matching process dependencies and to module instances, and
 * strips removed org and name pairs from processes. Every changed process has resetComputedDeps
 * called, and both routes then fire a workspace update for the clone.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.repo.HasModuleInstance;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.util.Compare;

import flak.annotations.Post;
import flak.annotations.Route;
import flak.login.WithPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BatchHandler extends AbstractHandler {

	private static final Log log = Logging.get(BatchHandler.class);

	public BatchHandler( ProcessServer srv) {
		super(srv);
	}

	@Route("/api/workspace/packageClone/:id/batch/addDep")
	@Post
	@WithPermission("WORKSPACE")
	public String addDepsToProcessesInPackage( String id) throws Exception {
		PackageClone clone = srv.workspace.getPackageClone(id);
		addDepsToProcesses( clone);
		srv.workspace.fireUpdate( PackageClone.class, clone);
		return "";
	}

	/**
	 * The JSON body holds "processes", a list of process ids, and "dep", the dependency's settings
	 * as a string map. hasDep matches on org and name only, so a process that already has that
	 * dependency at another revision is left unchanged.
	 */
	private void addDepsToProcesses( PackageClone clone) throws Exception {
		Map<String,Object> req = Json.readMap( srv.getApp().getRequest());
		List<String> processIds = (List<String>) req.get( "processes");
		Map<String,String> dep = (Map<String, String>) req.get( "dep");
		for (String pid : processIds) {
			Process ps = clone.getProcess(pid);
			// The process list is rebuilt in a new ArrayList and handed back through setDeps, and
			// only when something was added.
			List<Dependency> deps = new ArrayList<>(ps.getDependencies());
			if (!hasDep(deps, dep)) {
				deps.add( new CfgDependency( new PtyConfig(dep)));
				ps.setDeps( deps);
				ps.resetComputedDeps();
			}
		}
	}
	
	private boolean hasDep( List<Dependency> deps, Map<String,String> dep) {
		for (Dependency d : deps) {
			if (d.getOrg().equals( dep.get( "org")) && d.getName().equals( dep.get( "name")))
				return true;
		}
		return false;
	}
		
	@Post
	@Route("/api/workspace/packageClone/:id/batch/deps")
	@WithPermission("WORKSPACE")
	public String applyDepChangeInPackage( String id) throws Exception {
		applyDepChange( srv.workspace.getPackageClone(id));
		return "";
	}

	/**
	 * Reads "processes", "instances", "changes" and "removed" from the JSON body, applies them,
	 * and then fires the workspace update that the public overload does not fire.
	 */
	private String applyDepChange( PackageClone clone) throws Exception {
		Map<String,Object> req = Json.readMap( srv.getApp().getRequest());
		List<String> processIds = (List<String>) req.get("processes");
		List<String> instanceIds = (List<String>) req.get("instances");
		List<Map<String,String>> deps = (List<Map<String,String>>) req.get("changes");
		List<Map<String,String>> removed = (List<Map<String,String>>) req.get("removed");
		applyDepChange( clone, processIds, instanceIds, deps, removed);
		srv.workspace.fireUpdate( PackageClone.class, clone);
		return "";
	}

	/**
	 * For each process, every change first goes to the process's module instances and matching
	 * dependencies, then removals run, then computed deps are reset. Listed instance ids only
	 * receive the changes, never the removals.
	 */
	public void applyDepChange( PackageClone clone, Collection<String> processIds, Collection<String> instanceIds,
	Collection<Map<String,String>> deps, Collection<Map<String,String>> removed) {
		String msg = String.format( "Applying deps=%s removed=%s in processes %s and instances %s",
			deps, removed, processIds, instanceIds);
		log.info( msg);
		for (String pid : processIds) {
			Process ps = clone.getProcess(pid);
			for (Map<String,String> dep : deps) {
				// A new CfgDependency is built for every change and process pair.
				CfgDependency newDep = new CfgDependency( Configs.fromMap(dep));
				updateProcessRevisions( ps, newDep, clone);
			}
			removeDeps( ps, removed);
			ps.resetComputedDeps();
		}
		for (String id : instanceIds) {
			for (Map<String, String> dep : deps) {
				// The instance is looked up and copied again for each change, so each change is
				// applied to a fresh copy.
				RepoInstance instance = clone.getModuleInstance(id);
				CfgDependency newDep = new CfgDependency(Configs.fromMap(dep));
				updateModuleRevisions(newDep, instance.copy());
			}
		}
	}

	/**
	 * Removes every dependency whose org and name both match an entry of removed. Objects.equals
	 * lets a missing org or name in an entry match a dependency whose value is null.
	 */
	private void removeDeps( Process ps, Collection<Map<String,String>> removed) {
		List<Dependency> deps = new ArrayList<>(ps.getDependencies());
		boolean changed = false;
		for (Map<String,String> r : removed)
			for (int i=deps.size()-1; i>=0; i--) {
			Dependency dep = deps.get(i);
			if (Objects.equals( dep.getOrg(), r.get( "org")) &&
				Objects.equals( dep.getName(), r.get( "name"))) {
					deps.remove(i);
					changed = true;
			}
		}
		if (changed)
			ps.setDeps( deps);
	}

	/**
	 * The process's module instances are each updated through a copy. Then every dependency
	 * matching newDep at another revision is replaced by one built from the old dependency and
	 * newDep's revision.
	 */
	private void updateProcessRevisions( Process ps, Dependency newDep, HasModuleInstance<RepoInstance> parent) {
		for (RepoInstance inst : parent.getModuleInstances(ps.getId(), false, true)) {
			updateModuleRevisions( newDep, inst.copy());
		}
		List<Dependency> deps = new ArrayList<>(ps.getDependencies());
		// update revisions of any deps matching `newDep`
		boolean changed = false;
		for (int i=0; i<deps.size(); i++) {
			Dependency old = deps.get(i);
			if (sameDepDifferentRev(newDep, old)) {
				deps.set( i, new CfgDependency(old, newDep.getRevision()));
				changed = true;
			}
		}
		if (changed)
			ps.setDeps( deps);
	}

	/**
	 * The module and adapter dependencies are checked separately. Each match resolves the module
	 * through scanIfNeeded, updates that part and saves, so one dependency matching both saves
	 * twice.
	 */
	private void updateModuleRevisions( Dependency dep, RepoInstance inst) {
		Dependency d = inst.getModuleDependency();
		if (sameDepDifferentRev(dep, d)) {
			log.info( "Going to update instance %s with %s", inst, dep);
			VersionedModule module = srv.modResolver.scanIfNeeded(dep);
			inst.updateModule(module);
			inst.save();
		}
		d = inst.getAdapterDependency();
		if (sameDepDifferentRev(dep, d)) {
			log.info( "Going to update adapter in instance %s with %s", inst, dep);
			VersionedModule adapter = srv.modResolver.scanIfNeeded(dep);
			inst.updateAdapter( adapter);
			inst.save();
		}
	}

	/**
	 * Example: with org "x", no name and revision "2", any dependency of org "x" at revision "1"
	 * matches, while one already at "2" does not, so no update is made.
	 */
	private boolean sameDepDifferentRev( Dependency dep, Dependency d) {
		// org and name (when given) must match, revision must differ
		String name = dep.getName();
		return d != null &&
			d.getOrg().equals(dep.getOrg()) &&
			(name == null || d.getName().equals( name)) &&
			!Compare.equals( d.getRevision(), dep.getRevision());
	}

}
