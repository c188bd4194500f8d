/*
 * Implements the Repository interface as a view over a remote server reached through RestApi.
 * Package lists and single packages are fetched from the server's repository package endpoints,
 * and each returned map is wrapped as a RestRepoPackage over a PtyConfig. The Ivy resolver manager
 * is built once in the constructor and shared for the object's lifetime, while a new JVM settings
 * manager is built on every call. The local directory accessors throw IllegalStateException, so
 * this implementation offers callers no file layout.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.psrv.repo.CustomerManager;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.IvyResolverManager;
import com.dorsavia.psrv.repo.JVMSettingsManager;
import com.dorsavia.psrv.repo.ModuleCache;
import com.dorsavia.psrv.repo.ModuleInfo;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.vcs.GitTool;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.util.appctx.AppContext;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RestRepository implements Repository {
    /**
     * Shared client handle whose rest member performs the HTTP calls. It is passed on to every
     * wrapper created here, so those objects send their own requests to the same server.
     */
    private final RestApi          api;
    /**
     * Built once from api in the constructor and returned unchanged by getIvyResolvers, so all
     * callers share this one instance.
     */
    private final RestIvyResolvers ivyResolvers;

    public RestRepository(RestApi api) {
        this.api = api;
        this.ivyResolvers = new RestIvyResolvers(api);
    }

    @Override
    public FireListEvents events() {
        throw new IllegalStateException("N/A");
    }

    @Override
    public int getVersion() {
        throw new IllegalStateException("TODO");
    }

    @Override
    public int getRequiredPsrvVersion() {
        throw new RuntimeException("TODO");
    }

    @Override
    public CustomerManager getCustomerManager() {
        return null;
    }

    @Override
    public Collection<ModuleInfo> getAvailableModules() {
        throw new IllegalStateException("TODO");
    }

    @Override
    public ModuleInfo getModuleInfo(String name) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public ModuleInfo registerModule(String org, String name) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public void deleteModule(ModuleInfo mod) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public Collection<RepoPackage> getPackages() {
        // One GET returns every package as a list of maps, and each map becomes one
        // RestRepoPackage over a PtyConfig view of it. The result therefore keeps the server's
        // order and size, and an empty list gives an empty collection.
        List<Map> list = api.rest.getList("/api/repository/package");
        return list.stream().map(m -> new RestRepoPackage(api, new PtyConfig(m))).collect(Collectors.toList());
    }

    @Override
    public RepoPackage getPackage(String packageId, boolean strict) {
        // The packageId is concatenated directly into the path, so for example "core" requests
        // /api/repository/package/core. Characters such as '/' or '?' in the id therefore change
        // which URL is requested.
        Map<String, Object> map = api.rest.getMap("/api/repository/package/" + packageId);
        return new RestRepoPackage(api, new PtyConfig(map));
    }

    @Override
    public RepoPackage addOrUpdatePackage(String id, String name, String category) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public void deletePackage(String id) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public IvyResolverManager getIvyResolvers() {
        // Returns the instance created in the constructor, and no request is made here.
        return ivyResolvers;
    }

    @Override
    public DistributionInfo addOrUpdateDistribution(String id, String name, String description, GitTransaction trx) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public Collection<DistributionInfo> getDistributions() {
        throw new IllegalStateException("TODO");
    }

    @Override
    public boolean hasDistribution(String id) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public Distribution publishDistribution(ActivityManager act, DistribClone distrib, String version, GitTransaction trx) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public Distribution getEnvDistribution() {
        return null;
    }

    @Override
    public DistributionInfo getDistribution(String id, boolean strict) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public boolean hasPackage(String id) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public void deleteDistribution(String id) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public boolean hasModuleInfo(String name) {
        throw new IllegalStateException("TODO");
    }

    @Override
    public JVMSettingsManager getJvmSettingsManager() {
        // Each call creates a new RestJVMSettingsManager, so results kept by different callers are
        // separate objects that share the same api.
        return new RestJVMSettingsManager(api);
    }

    @Override
    public File getModuleDir() {
        // Like getPackageDir and getDir, this throws IllegalStateException, so Repository code
        // that relies on local paths cannot run against this implementation.
        throw new IllegalStateException("N/A");
    }

    @Override
    public File getPackageDir() {
        throw new IllegalStateException("N/A");
    }

    @Override
    public File getDir() {
        throw new IllegalStateException("N/A");
    }

    @Override
    public GitTool gt() {
        return null;
    }

    @Override
    public Collection<ServicePackInfo> getInstalledServicePacks() {
        throw new IllegalStateException("TODO");
    }

    @Override
    public void checkGit(boolean fireReloadEvent) {
    }

    @Override
    public ModuleCache modules() {
        throw new IllegalStateException();
    }

    @Override
    public Distribution publishVariant(ActivityManager act, Distribution dis, Variant variant) {
        return null;
    }

    @Override
    public File getComputedDepCache() {
        return null;
    }

    @Override
    public AppContext getAppContext() {
        return null;
    }

    @Override
    public String getProperty(String name) {
     return null;
    }
}
