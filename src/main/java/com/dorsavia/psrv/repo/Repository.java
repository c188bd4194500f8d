/*
 * Declares the repository contract, which covers the storage-model version, customers, modules,
 * packages, distributions, Ivy resolvers, JVM settings, installed service packs, git checks and
 * the directories on disk. Several lookups come in pairs, one of which takes a tryCreate flag. The
 * default methods route the short forms through that flag: getPackage(name), getDistribution(id)
 * and the lookups built on them pass true, while hasDistribution(id, version) passes false so that
 * a mere query never asks for creation. Publishing calls take an ActivityManager, and distribution
 * changes also take a GitTransaction that the caller supplies.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.evt.FireListEventsTrait;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.psrv.util.vcs.HasGitTool;
import com.dorsavia.util.appctx.AppContext;

import java.io.File;
import java.util.Collection;

import org.jetbrains.annotations.Nullable;

/**
 * The repository API.
 *
 */
public interface Repository extends HasGitTool, FireListEventsTrait {

    String VERSION = "version";
    String JIRA_SERVICE = "jiraService";
    String JIRA_URL = "jiraUrl";
    String HORIZON_INTERNAL_LICENCE = "horizonInternalLicence";

    /**
     * The version of the storage model.
     * @return the version of the storage model
     */
    int getVersion();

    /**
     * The version of PSRV required.
     *
     * @return a required version of psrv.
     */
    int getRequiredPsrvVersion();

    CustomerManager getCustomerManager();

    /**
     * Returns all currently available modules
     * @return all available modules
     */
    Collection<ModuleInfo> getAvailableModules();

    ModuleInfo getModuleInfo(String name);

    ModuleInfo registerModule(String name, String version);

    void deleteModule(ModuleInfo module);

    Collection<RepoPackage> getPackages();

    RepoPackage getPackage(String name, boolean tryCreate);

    /**
     * Passes tryCreate true, so a missing package may be created rather than reported as absent.
     */
    default RepoPackage getPackage(String name) {
        return getPackage(name, true);
    }

    /**
     * Adds or updates existing package.
     * @param name package name
     * @param category package category
     * @param description package description
     * @return added or updated package.
     */
    RepoPackage addOrUpdatePackage(String name, String category, String description) throws Exception;

    void deletePackage(String name);

    IvyResolverManager getIvyResolvers();

    DistributionInfo addOrUpdateDistribution(String id, String version, String description, GitTransaction transaction);

    Collection<DistributionInfo> getDistributions();

    boolean hasDistribution(String id);

    /**
     * Uses the non-creating lookup and treats a null result as false, so checking an unknown id
     * leaves the repository unchanged.
     */
    default boolean hasDistribution(String id, String version){
        DistributionInfo info = getDistribution(id, false);
        return info != null && info.hasVersion(version);
    }

    Distribution publishDistribution(ActivityManager activityManager, DistribClone distrib, String comment, GitTransaction transaction);

    Distribution publishVariant(ActivityManager activityManager, Distribution distribution, Variant variant);

    default DistributionInfo getDistribution(String id) {
        return getDistribution(id, true);
    }

    DistributionInfo getDistribution(String prefix, boolean tryCreate);

    /**
     * Goes through getDistribution(distId), which passes tryCreate true, and then asks the
     * returned info for the given version.
     */
    default Distribution getDistribution(String distId, String version) {
        return getDistribution(distId).getVersion(version);
    }

    boolean hasPackage(String packageId);

    void deleteDistribution(String distribId);

    boolean hasModuleInfo(String fileName);

    JVMSettingsManager getJvmSettingsManager();

    Collection<ServicePackInfo> getInstalledServicePacks();

    void checkGit(boolean fix) throws Exception;

    File getModuleDir();

    File getPackageDir();

    File getDir();

    ModuleCache modules();

    /**
     * Resolves the rule's package with tryCreate true and then selects the version that the rule
     * names.
     */
    default VersionedPackage getVersionedPackage(PackageRule rule) {
        return getPackage(rule.getPackageId()).getVersion(rule.getVersion());
    }

    /**
     * Callers must handle a null result.
     */
    @Nullable
    File getComputedDepCache();

    AppContext getAppContext();

    String getProperty(String key);

    Distribution getEnvDistribution();
}
