/*
 * Builds and hands out the file-backed collections that store each kind of repository object, one
 * XML file per object. Each factory method configures an FSCollection with a file name, root tag,
 * schema, id field and a constructor that wraps the loaded config in an FS* object, which mostly
 * takes the parent of the XML file as the object's directory. Most methods keep one collection per
 * directory in a synchronized map so repeat calls share it, while the rest build a new one on
 * every call. The read-only flag read at construction is applied to most collections, and setRepo
 * supplies the repository used by two of the constructors.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.changes.CH;
import com.dorsavia.changes.OrgInfo;
import com.dorsavia.changes.impl.FSOrgInfo;
import com.dorsavia.fmk2.util.FSCollection;
import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.api.impl.CfgModuleInstance0;
import com.dorsavia.psrv.repo.ChangeRequest;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerDistrib;
import com.dorsavia.psrv.repo.CustomerModuleInstance;
import com.dorsavia.psrv.repo.CustomerPackage;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.DistribContents;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.EnvMacro;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.HasProcesses;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.RepoPackage;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.WorkCalendar;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FS {
    /**
     * Version ids start with a digit followed by at least one letter, digit, underscore, dot or
     * hyphen, so "1.0" or "2-rc1" fit the pattern while "7" alone or "v1" do not; service packs,
     * memoized distribution versions, releases and versioned packages use it.
     */
    private static final Pattern VERSION_REGEX = Pattern.compile("\\d[\\w.\\-_]+");
    /**
     * Read once from Settings.READ_ONLY_REPO in the constructor, then passed to readOnly on most
     * collections and tested by checkReadOnly.
     */
    private final boolean              readOnlyRepo;
    /**
     * Set through setRepo rather than the constructor and read only when a distribution version or
     * installed distribution is constructed, so setRepo must run before those collections load
     * anything or the objects receive null.
     */
    private       Repository           repo;

    public FS( Config opt ) {
        readOnlyRepo = Settings.READ_ONLY_REPO.getBool( opt );
    }

    public void setRepo( Repository repo ) {
        this.repo = repo;
    }

    public FSCollectionIfc<Host> hosts( File dir ) {
        return new FSCollection<>( dir, Host.class, h -> h.toConfig().toXML( "host" ) )
            .fileName( "host.xml" )
            .schema( S.Host._SCHEMA )
            .idField( S.Host.ID )
            .validIdRegex( Pattern.compile( "(\\d+\\.\\d+\\.\\d+\\.\\d+)|(\\w+[\\w\\-_.]*)|(\\w+(:\\w+)+)" ) )
            .asConfigFunc( Host::asConfig )
            .constructor( FSHost::new )
            .cached()
            .noClone();

    }

    /**
     * New collection on each call; organization ids must start with a lowercase letter followed by
     * at least one lowercase letter, digit, hyphen or dot, so a one-letter id like "a" does not
     * fit the pattern.
     */
    public FSCollectionIfc<OrgInfo> orgInfo( File dir ) {
        return new FSCollection<>( dir, OrgInfo.class, OrgInfo::toXML )
            .readOnly( readOnlyRepo )
            .fileName( "orgInfo.xml" )
            .schema( CH.OrgInfo._SCHEMA )
            .idField( CH.OrgInfo.ORG )
            .constructor( FSOrgInfo::new )
            .validIdRegex( Pattern.compile( "[a-z][a-z\\-.0-9]+" ) );
    }

    /**
     * One environment-instance collection per directory, created on first use and kept for the
     * life of this object.
     */
    private final Map<File, FSCollectionIfc<FSEnvInstance>> envInstanceCache = Collections.synchronizedMap( new HashMap<>() );

    /**
     * On the first call for a directory the codec is bound to that call's environment; later calls
     * keep that codec but replace the constructor, so newly loaded instances get the environment
     * of the most recent call, while ids are normalized with SAFE_LOWER.
     */
    FSCollectionIfc<FSEnvInstance> envInstances( File dir, Environment env ) {
        FSCollectionIfc<FSEnvInstance> cache = envInstanceCache.computeIfAbsent( dir, d ->
            new FSCollection<>( dir, FSEnvInstance.class, ModuleInstance0::toXML )
                .codec( env::getPropertyCodec )
                .idNormalizer( FSCollection.SAFE_LOWER )
                .asConfigFunc( CfgModuleInstance0::asConfig )
                .rootTag( "instance" )
                .fileName( "instance.xml" )
                .schema( S.ModuleInstance._SCHEMA )
                .idField( S.ModuleInstance.ID )
                .cached()
                .noClone()
        );
        // Each constructed instance registers a save hook that invalidates its own id in this same
        // collection.
        return cache.constructor( ( file, cfg ) -> {
            return new FSEnvInstance( env, file.getParentFile(), cfg ).onSave( t -> { cache.invalidate( t.getId() ); } );
        } );
    }

    /**
     * Same per-directory memoization as envInstanceCache, for module instances held in the
     * repository rather than an environment.
     */
    private final Map<File, FSCollectionIfc<FSRepoModuleInstance>> repoInstanceCache = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Like envInstances but honours the read-only flag and sets no codec; the constructor is
     * replaced on every call, so new instances are bound to the latest HasProcesses passed in.
     */
    FSCollectionIfc<FSRepoModuleInstance> repoInstances( File dir, HasProcesses processes ) {
        FSCollectionIfc<FSRepoModuleInstance> cache = repoInstanceCache.computeIfAbsent( dir, d ->
            new FSCollection<>( dir, FSRepoModuleInstance.class, CfgModuleInstance0::toXML )
                .readOnly( readOnlyRepo )
                .idNormalizer( FSCollection.SAFE_LOWER )
                .rootTag( "instance" )
                .fileName( "instance.xml" )
                .schema( S.ModuleInstance._SCHEMA )
                .asConfigFunc( ModuleInstance0::asConfig )
                .idField( S.ModuleInstance.ID )
                .cached()
                .noClone()
        );
        return cache.constructor( ( file, cfg ) -> {
            return (FSRepoModuleInstance) new FSRepoModuleInstance( processes, file.getParentFile(), cfg ).onSave( t -> { cache.invalidate( t.getId() ); } );
        } );
    }

    /**
     * Package collections per directory; the whole collection, constructor included, is built
     * inside computeIfAbsent, so only the repo of the first call for a directory reaches its
     * packages.
     */
    private final Map<File, FSCollectionIfc<RepoPackage>> packages = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Package ids are read from S.ProcessGroup.ID, the same id field that distribs uses.
     */
    public FSCollectionIfc<RepoPackage> packages( File dir, Repository repo ) {
        return packages.computeIfAbsent( dir, d ->
            new FSCollection<>( dir, RepoPackage.class, RepoPackage::toXML )
                .readOnly( readOnlyRepo )
                .rootTag( "package" )
                .fileName( "package.xml" )
                .idField( S.ProcessGroup.ID )
                .asConfigFunc( RepoPackage::asConfig )
                .schema( S.RepoPackage._SCHEMA )
                .constructor( ( file, cfg ) -> new FSRepoPackage( this, file.getParentFile(), cfg, repo ) )
                .cached().noClone() );
    }

    private final Map<File, FSCollectionIfc<DistributionInfo>> distribs = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Distribution info per directory in "distrib-info.xml" under root tag "DistributionInfo"; as
     * with packages, only the first call's repo is used.
     */
    public FSCollectionIfc<DistributionInfo> distribs( File dir, Repository repo ) {
        return distribs.computeIfAbsent( dir, d ->
            new FSCollection<>( dir, DistributionInfo.class, DistributionInfo::toXML )
                .readOnly( readOnlyRepo )
                .asConfigFunc( DistributionInfo::asConfig )
                .schema( S.DistribInfo._SCHEMA )
                .rootTag( "DistributionInfo" )
                .fileName( "distrib-info.xml" )
                .idField( S.ProcessGroup.ID )
                .constructor( ( file, cfg ) -> new FSDistribInfo( this, file.getParentFile(), cfg, repo ) )
                .cached().noClone() );
    }

    private final Map<File, FSCollectionIfc<ServicePackInfo>> servicePacks = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Service packs are keyed by version, checked against VERSION_REGEX, and the collection
     * carries "Unknown service pack" as its unknown message.
     */
    FSCollectionIfc<ServicePackInfo> servicePacks( File dir, Repository repo ) {
        return servicePacks.computeIfAbsent( dir, d ->
        {
            FSCollectionIfc<ServicePackInfo> cache = new FSCollection<>( dir, ServicePackInfo.class, ServicePackInfo::toXML )
                .readOnly( readOnlyRepo )
                .asConfigFunc( ServicePackInfo::asConfig )
                .schema( S.ServicePackInfo._SCHEMA )
                .rootTag( "ServicePackInfo" )
                .fileName( "service-pack.xml" )
                .idField( S.ServicePackInfo.VERSION )
                .validIdRegex( VERSION_REGEX )
                .unknownMessage( "Unknown service pack" )
                .cached().noClone();
            // Built inside computeIfAbsent, so the repo captured here is the one from the first
            // call for this directory; each saved pack invalidates its own id.
            return cache.constructor( ( file, cfg ) -> {
                return (ServicePackInfo) new FSServicePackInfo( file.getParentFile(), cfg, repo ).onSave( t -> { cache.invalidate( t.getId() ); } );
            } );
        } );
    }

    private final Map<File, FSCollectionIfc<Customer>> customers = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Customers receive this FS plus the options, repo and server of the first call for the
     * directory.
     */
    public FSCollectionIfc<Customer> customers( File dir, CSOptions opt, Repository repo, ProcessServer srv ) {
        return customers.computeIfAbsent( dir, d ->
            new FSCollection<>( dir, Customer.class, Customer::toXML )
                .readOnly( readOnlyRepo )
                .asConfigFunc( Customer::asConfig )
                .schema( S.Customer._SCHEMA )
                .rootTag( "Customer" )
                .fileName( "customer.xml" )
                .idField( S.Customer.ID )
                .constructor( ( file, cfg ) -> new FSCustomer( this, file.getParentFile(), cfg, opt, repo, srv ) )
                .events( srv == null ? null : srv.getRepository().events() )
                .cached().noClone() );
    }

    private final Map<File, FSCollectionIfc<EnvMacro>> macros = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Macros are never given the read-only flag, and each FSMacro receives only its directory and
     * config.
     */
    public FSCollectionIfc<EnvMacro> macros( File dir ) {
        return macros.computeIfAbsent( dir, d -> new FSCollection<>( dir, EnvMacro.class, EnvMacro::toXML )
            .asConfigFunc( EnvMacro::asConfig )
            .schema( S.EnvMacro._SCHEMA )
            .rootTag( "macro" )
            .fileName( "macro.xml" )
            .idField( S.EnvMacro.ID )
            .constructor( ( file, cfg ) -> new FSMacro( file.getParentFile(), cfg ) )
            .cached()
            .noClone() );
    }

    private final Map<File, FSCollectionIfc<CustomerDistrib>> customerDistribs = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Memoized per directory, so the customer passed on the first call for a directory owns every
     * CustomerDistrib loaded from it; serialization goes through asConfig with the
     * "CustomerDistrib" tag.
     */
    FSCollectionIfc<CustomerDistrib> customerDistribs( File dir, Repository repo, FSCustomer customer ) {
        return customerDistribs.computeIfAbsent( dir, d -> new FSCollection<>( dir, CustomerDistrib.class, c -> c.asConfig().toXML( "CustomerDistrib" ) )
            .readOnly( readOnlyRepo )
            .rootTag( "CustomerDistrib" )
            .fileName( "customerDistrib.xml" )
            .idField( S.CustomerDistrib.ID )
            .schema( S.CustomerDistrib._SCHEMA )
            .constructor( ( file, cfg ) -> new FSCustomerDistrib( this, file.getParentFile(), cfg, repo, customer ) )
            .cached()
            .noClone() );
    }

    private final Map<File, FSCollectionIfc<ChangeRequest>> patches = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Change requests are memoized in the map named patches; FSChangeRequest.getFile points at the
     * same "ChangeRequest.xml" name set here.
     */
    FSCollectionIfc<ChangeRequest> changes( File dir, Repository repo ) {
        return patches.computeIfAbsent( dir, d -> new FSCollection<>( dir, ChangeRequest.class, c -> c.asConfig().toXML( "ChangeRequest" ) )
            .readOnly( readOnlyRepo )
            .rootTag( "ChangeRequest" )
            .fileName( "ChangeRequest.xml" )
            .idField( S.ChangeRequest.ID )
            .schema( S.ChangeRequest._SCHEMA )
            .constructor( ( file, cfg ) -> new FSChangeRequest( file.getParentFile(), cfg, repo ) )
            .cached()
            .noClone() );
    }

    private final Map<File, FSCollectionIfc<CustomerPackage>> customerPackages = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Shares the "package.xml" file name with repository packages but has its own schema and root
     * tag, and takes its id from S.CustomerDistrib.ID.
     */
    FSCollectionIfc<CustomerPackage> customerPackages( File dir, Repository repo ) {
        return customerPackages.computeIfAbsent( dir, d -> new FSCollection<>( dir, CustomerPackage.class, c -> c.asConfig().toXML( "CustomerPackage" ) )
            .readOnly( readOnlyRepo )
            .rootTag( "CustomerPackage" )
            .schema( S.CustomerPackage._SCHEMA )
            .fileName( "package.xml" )
            .idField( S.CustomerDistrib.ID )
            .constructor( ( file, cfg ) -> new FSCustomerPackage( this, file.getParentFile(), cfg, repo ) )
            .cached()
            .noClone() );
    }

    /**
     * Not memoized: each call returns a new collection keyed by S.CustomerModuleInstance.KEY.
     */
    FSCollectionIfc<CustomerModuleInstance> customerInstances( File dir, Repository repo ) {
        return new FSCollection<>( dir, CustomerModuleInstance.class, c -> c.asConfig().toXML( "CustomerModuleInstance" ) )
            .readOnly( readOnlyRepo )
            .rootTag( "CustomerModuleInstance" )
            .schema( S.CustomerModuleInstance._SCHEMA )
            .fileName( "instance.xml" )
            .idField( S.CustomerModuleInstance.KEY )
            .constructor( ( file, cfg ) -> new FSCustomerModuleInstance( file.getParentFile(), cfg, repo ) )
            .cached()
            .noClone();
    }

    private final Map<File, FSCollectionIfc<Distribution>> distribVersions = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Memoized view over unCachedDistribVersions that adds the VERSION_REGEX check; calling
     * unCachedDistribVersions directly yields a new collection without that check each time.
     */
    FSCollectionIfc<Distribution> distribVersions( File dir ) {
        return distribVersions.computeIfAbsent( dir, p -> unCachedDistribVersions( p ).validIdRegex( VERSION_REGEX ) );
    }

    public FSCollectionIfc<Distribution> unCachedDistribVersions( File dir ) {
        FSCollectionIfc<Distribution> cache = new FSCollection<>( dir, Distribution.class, DistribContents::toXML )
            .readOnly( readOnlyRepo )
            .fileName( "distribution.xml" )
            .idField( S.Distribution.VERSION )
            .schema( S.Distribution._SCHEMA )
            .asConfigFunc( DistribContents::asConfig )
            .cached()
            .noClone();
        // The constructor closes over cache, so every FSDistribution it builds reports saves back
        // to this collection.
        return cache.constructor( ( file, cfg ) -> {
            FSDistribution dis = new FSDistribution( file.getParentFile(), cfg, repo );
            // The hook invalidates by version because S.Distribution.VERSION is this collection's
            // id field.
            dis.onSave( r -> cache.invalidate( dis.getVersion() ) );
            return dis;
        } );
    }

    private final Map<File, FSCollectionIfc<Release>> releases = Collections.synchronizedMap( new HashMap<>() );

    /**
     * distributionId and repo are fixed by the first call for a directory, since the collection
     * and its constructor are built inside computeIfAbsent.
     */
    FSCollectionIfc<Release> releases( String distributionId, final File dir, final Repository repo ) {
        return releases.computeIfAbsent( dir, d ->
        {
            final FSCollectionIfc<Release> cache = new FSCollection<>( dir, Release.class, Release::toXML )
                .readOnly( readOnlyRepo )
                .schema( S.Release._SCHEMA )
                .asConfigFunc( Release::asConfig )
                .schema( S.Release._SCHEMA )
                .fileName( "release.xml" )
                .idField( S.Release.VERSION )
                .validIdRegex( VERSION_REGEX )
                .cached().noClone();

            cache.constructor( ( file, cfg ) -> {
                FSRelease rel = new FSRelease( this, distributionId, file.getParentFile(), cfg, repo );
                // Releases are keyed by S.Release.VERSION, so a saved release is invalidated under
                // getVersion().
                rel.onSave( r -> cache.invalidate( r.getVersion() ) );
                return rel;
            } );
            return cache;
        } );
    }

    /**
     * Built anew on each call with the caller's event source and freezeConfigs(false); clones are
     * keyed by S.DistribClone.ID and each save invalidates that id.
     */
    FSCollectionIfc<DistribClone> distribClones( File dir, Repository repo, FireListEvents events ) {
        FSCollectionIfc<DistribClone> cache = new FSCollection<>( dir, DistribClone.class, DistribContents::toXML )
            .events( events )
            .schema( S.DistribClone._SCHEMA )
            .fileName( "distribution.xml" )
            .idField( S.DistribClone.ID )
            .cached().noClone()
            .freezeConfigs( false );
        cache.constructor( ( file, cfg ) -> {
            FSDistribClone clone = new FSDistribClone( file.getParentFile(), cfg, this, repo );
            clone.onSave( t -> { cache.invalidate( t.getId() ); } );
            return clone;
        } );
        return cache;
    }

    /**
     * Also new per call with the caller's events and freezeConfigs(false); keyed by
     * S.DistribClone.ID like distribution clones, but no schema is set.
     */
    FSCollectionIfc<PackageClone> packageClones( File dir, Repository repo, FireListEvents events ) {
        FSCollectionIfc<PackageClone> cache = new FSCollection<>( dir, PackageClone.class, VersionedPackage::toXML )
            .events( events )
            .fileName( "package-clone.xml" )
            .idField( S.DistribClone.ID )
            .asConfigFunc( VersionedPackage::asConfig )
            .cached().noClone()
            .freezeConfigs( false );
        return cache.constructor( ( file, cfg ) -> (PackageClone) new FSPackageClone( this, file.getParentFile(), cfg, repo ).onSave( t -> { cache.invalidate( t.getId() ); } ) );
    }

    private final Map<File, FSCollectionIfc<InstalledDistrib>> installedDistribs = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Memoized, so only the first env's event source is attached, and a null env leaves none; each
     * FSInstalledDistrib takes repo from the field set by setRepo.
     */
    FSCollectionIfc<InstalledDistrib> installedDistribs( File dir, Environment env ) {
        return installedDistribs.computeIfAbsent( dir, d -> new FSCollection<>( dir, InstalledDistrib.class, InstalledDistrib::toXML )
            .events( env == null ? null : env.events() )
            .fileName( "distribVersion.xml" )
            .idField( S.DistribClone.ID )
            .asConfigFunc( InstalledDistrib::asConfig )
            .schema( S.InstalledDistrib._SCHEMA )
            .constructor( ( file, cfg ) -> new FSInstalledDistrib( file.getParentFile(), cfg, repo ) )
            .cached().noClone() );
    }

    private final Map<File, FSCollectionIfc<Process>> processes = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Memoized per directory with ids normalized by SAFE_UPPER and no file name set; the
     * constructor is replaced on each call, so newly loaded processes get the parent passed most
     * recently.
     */
    public FSCollectionIfc<Process> processes( File dir, Object parent ) {
        FSCollectionIfc<Process> cache = processes.computeIfAbsent( dir, d -> new FSCollection<>( dir, Process.class, Process::toXML )
            .idNormalizer( FSCollection.SAFE_UPPER )
            .schema( S.Process._SCHEMA )
            .idField( S.Process.ID )
            .asConfigFunc( Process::asConfig )
            .rootTag( "process" )
            .cached().noClone() );
        cache.constructor( ( file, cfg ) -> {
            return (Process) new FSProcess( parent, file.getParentFile(), cfg ).onSave( p -> { cache.invalidate( p.getId() ); } );
        } );
        return cache;
    }

    private final Map<File, FSCollectionIfc<WorkCalendar>> calendars = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Works the same way as processes: SAFE_UPPER ids, memoized collection, and a constructor
     * replaced on every call that adds the save-invalidation hook.
     */
    public FSCollectionIfc<WorkCalendar> calendars( File dir, Environment env ) {
        FSCollectionIfc<WorkCalendar> cache = calendars.computeIfAbsent( dir, d -> new FSCollection<>( dir, WorkCalendar.class, WorkCalendar::toXML )
            .idNormalizer( FSCollection.SAFE_UPPER )
            .schema( S.Calendar._SCHEMA )
            .idField( S.Calendar.ID )
            .asConfigFunc( WorkCalendar::asConfig )
            .rootTag( "calendar" )
            .fileName( "calendar.xml" )
            .cached().noClone() );
        cache.constructor( ( file, cfg ) -> {
            return new FSCalendar( file.getParentFile(), cfg ).onSave( p -> { cache.invalidate( p.getId() ); } );
        } );
        return cache;
    }

    private final Map<File, FSCollectionIfc<ProcessGroup>> groups = Collections.synchronizedMap( new HashMap<>() );

    /**
     * The constructor set inside computeIfAbsent is replaced at once by one that also adds the
     * save hook; both give FSProcessGroup the file argument itself, not its parent, and the latest
     * env wins for new groups.
     */
    public FSCollectionIfc<ProcessGroup> groups( File dir, FSEnvironment env ) {
        FSCollectionIfc<ProcessGroup> cache = groups.computeIfAbsent( dir, dr -> new FSCollection<>( dir, ProcessGroup.class, ProcessGroup::toXML )
            .fileName( "group.xml" )
            .idNormalizer( FSCollection.SAFE_UPPER )
            .schema( S.ProcessGroup._SCHEMA )
            .asConfigFunc( ProcessGroup::asConfig )
            .idField( S.ProcessGroup.ID )
            .constructor( ( d, cfg ) -> new FSProcessGroup( env, d, cfg ) )
            .cached().noClone() );
        return cache.constructor( ( file, cfg ) -> (ProcessGroup) new FSProcessGroup( env, file, cfg ).onSave( p -> { cache.invalidate( p.getId() ); } ) );
    }

    private final Map<File, FSCollectionIfc<VersionedPackage>> versionedPackages = Collections.synchronizedMap( new HashMap<>() );

    /**
     * Memoized per directory, with version ids checked against VERSION_REGEX and the collection
     * named after the directory's own name.
     */
    public FSCollectionIfc<VersionedPackage> versionedPackages( File dir, Repository repo ) {
        return versionedPackages.computeIfAbsent( dir, d -> new FSCollection<>( dir, VersionedPackage.class, VersionedPackage::toXML )
            .readOnly( readOnlyRepo )
            .asConfigFunc( VersionedPackage::asConfig )
            .schema( S.VersionedPackage._SCHEMA )
            .constructor( ( file, c ) -> new FSVersionedPackage( this, file.getParentFile(), c, repo ) )
            .idField( S.VersionedPackage.VERSION )
            .validIdRegex( VERSION_REGEX )
            .name( dir.getName() )
            .cached().noClone() );
    }

    /**
     * New collection on each call from a Path; each FSIvyResolver is built from the file alone,
     * without the loaded config.
     */
    public FSCollectionIfc<IvyResolver> resolvers( Path dir, FireListEvents events ) {
        return new FSCollection<>( dir.toFile(), IvyResolver.class, IvyResolver::toXml )
            .readOnly( readOnlyRepo )
            .idField( S.IvyResolver.ID )
            .schema( S.IvyResolver._SCHEMA )
            .rootTag( "resolver" )
            .fileName( "resolver.xml" )
            .constructor( ( f, c ) -> new FSIvyResolver( f ) )
            .events( events );
    }

    /**
     * Throws IllegalStateException when the read-only setting is on and otherwise returns with no
     * effect, so callers can refuse writes before touching disk.
     */
    public void checkReadOnly() {
        if( readOnlyRepo ) {
            throw new IllegalStateException( "Repository is read-only" );
        }
    }

}
