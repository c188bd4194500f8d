/*
 * Turns module instance list events into resource finder entries: isEnabled keeps only instances
 * whose process is enabled, and publish converts each instance into one ResourceInfo sent with the
 * event's own type. The metadata map is filled in order: adapter data, then module identity and
 * features, the schema-filtered XML of the instance config, the contents of files named by PATH
 * properties, and finally per-plugin XML and files. When no ProcessServer is given, env stays null
 * and every instance is enabled. In that case no adapter version locking or install properties are
 * used, and plugin data is skipped.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.PtyType;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.ModuleFeature;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.api.VersionedModule0;
import com.dorsavia.psrv.depman.LockUtil;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.fs.FSEnvInstance;
import com.dorsavia.psrv.repo.impl.InstallPropResolver;
import com.dorsavia.psrv.service.PsrvVariableResolver;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.impl.ResourceInfoImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Publishes module instance meta info and configuration
 * in resource finder.
 */
public class PsrvInstancePublisher extends AbstractEventConverter
{
    private static final Log log = Logging.get( PsrvInstancePublisher.class );

    /**
     * Prefix a PATH value must start with, after install property evaluation, for its file to be
     * read through the instance's file manager.
     */
    private static final String INSTANCE_DIR_VARIABLE = "${instanceDir}";

    private final ResourceFinder finder;
    private final Environment env;

    public PsrvInstancePublisher( ResourceFinder finder, ProcessServer srv )
    {
        this.finder = finder;
        // A null server is accepted; every method checks env for null before using it.
        this.env = ( srv == null ) ? null : srv.getEnvironment();
    }

    @Override
    protected boolean isEnabled( Object el )
    {
        // Without an environment there is no process to check, so every instance is published.
        if( env == null )
            return true;

        ModuleInstance0 instance = ( ModuleInstance0 ) el;

        // The instance's container id is the id of the process hosting it, and that process's
        // enabled flag decides.
        Process ps = env.getProcess( instance.getContainerId() );

        return env.isProcessEnabled( ps );
    }

    @Override
    protected void publish( ListEvent.Type type, Object item )
    {
        // Callers must pass instances already converted to EnvInstance; a file-system instance
        // throws instead of being published.
        if( item instanceof FSEnvInstance )
            throw new IllegalStateException( "Should be converted to EnvInstance" );

        ModuleInstance0 instance = ( ModuleInstance0 ) item;

        // Without an environment the process stays null and is passed on as null to the variable
        // resolution in extract.
        Process ps = ( env == null )
            ? null
            : env.getProcess( instance.getContainerId() );

        ResourceInfo info = toInstanceResource( instance, ps );

        // One resource per event, sent with the same event type, so an insert, update or delete of
        // the instance maps to the same operation in the finder.
        finder.publish( type, Collections.singleton( info ) );
    }

    private ResourceInfo toInstanceResource( ModuleInstance0 instance, Process ps )
    {
        Map<String,String> meta = new HashMap<>();

        Dependency adapter = instance.getAdapterDependency();

        Config installProps = null;

        if( env != null )
        {
            InstalledDistrib inst = env.getInstalledDistrib();

            if( inst != null )
            {
                // The adapter dependency is replaced by the result of locking it against the
                // installed distribution's versions.
                adapter = LockUtil.lockVersions( inst.getDistribution(), null, adapter );
            }

            // Install properties come from the process's group and are used later to evaluate PATH
            // values before files are read.
            com.dorsavia.psrv.repo.ProcessGroup grp = env.getGroup( ps.getGroupId() );
            installProps = grp.getInstallProps();
        }

        if( adapter != null )
        {
            insertAdapterData( instance, ps, meta, adapter );
        }

        insertModuleData( instance, ps, meta, installProps );

        // Group ProcessServer and type ModuleInstance, keyed by instance id; PsrvSoaBridge.reset
        // deletes exactly this group before republishing.
        return new ResourceInfoImpl( "ProcessServer", null, "ModuleInstance", instance.getId(), meta );
    }

    private void insertModuleData(
        ModuleInstance0 instance, Process ps,
        Map<String,String> meta, Config installProps )
    {
        meta.put( "name", instance.getName() );
        meta.put( "containerId", instance.getContainerId() );
        meta.put( "instanceId", instance.getId() );

        Dependency mod = instance.getModuleDependency();

        if( mod != null )
        {
            // Org and name are joined with a colon, so org acme and name billing give
            // acme:billing.
            meta.put( "module", mod.getOrg() + ":" + mod.getName() );
            meta.put( "org", mod.getOrg() );
            meta.put( "moduleVersion", mod.getRevision() );
        }

        VersionedModule0 module = instance.getVersionedModule();
        Collection<ModuleFeature> features = module.getFeatures();
        if( features != null && !features.isEmpty() )
        {
            // Features are rendered as a bracketed, comma-separated list such as [a, b]; the key
            // is left out when there are none.
            meta.put( "features", Arrays.toString( features.stream().map( Object::toString ).toArray() ) );
        }

        Schema publish = module.getPublishSchema();

        if( publish != null )
        {
            // Only properties and nodes declared in the publish schema reach xmlConfig, so other
            // configuration is never published here.
            meta.put( "xmlConfig", extract( env, instance, ps, null, instance.getConfig(), publish, Configs.create() ).toXML( "config" ) );

            // File contents are read only for EnvInstance, because reading them needs that type's
            // file manager.
            if( instance instanceof EnvInstance )
            {
                addFileContentInMetadata( ( EnvInstance ) instance, instance.getConfig(), publish, installProps, meta );
            }
        }
        // Plugin data is added even when the module itself has no publish schema, since each
        // plugin has its own schema.
        addPluginConfigs( instance, ps, meta, installProps );
    }

    protected void addPluginConfigs( ModuleInstance0 instance, Process ps, Map<String,String> meta, Config installProps )
    {
        if( env != null && ( instance instanceof EnvInstance ) )
        {
            EnvInstance inst = ( EnvInstance ) instance;

            for( String plugin : inst.getPluginConfigNames() )
            {
                // Each plugin is handled on its own: an exception is logged at info level, with
                // the stack trace only at debug, and the loop moves on to the next plugin.
                try
                {
                    insertPluginData( inst, ps, plugin, meta, installProps );
                }
                catch( Exception e )
                {
                    log.info( "Not publishing plugin data for %s because of error: %s. Add DEBUG logger %s for more information", plugin, e, getClass().getName() );
                    if( log.isDebugEnabled() )
                    {
                        log.debug( e );
                    }
                }
            }
        }
    }

    private void insertPluginData(
        EnvInstance instance, Process ps, String plugin,
        Map<String,String> meta, Config installProps )
    {
        Set<String> pluginIds = instance.getPluginIds();

        // A plugin found by name is used only if its id is also in the instance's plugin id set;
        // otherwise nothing is published for it.
        EnvInstance envInstance = instance
            .findPlugin( plugin )
            .filter( i -> pluginIds.contains( i.getId() ) )
            .orElse( null );

        if( envInstance == null )
        {
            return;
        }

        // The schema comes from the plugin's own module, while the values come from the parent
        // instance's config for that plugin.
        Schema publish = envInstance.getModule().getPublishSchema();

        if( publish != null )
        {
            // The key is xmlPluginConfig plus the plugin name, for example xmlPluginConfig.audit,
            // so each plugin gets its own entry.
            meta.put( "xmlPluginConfig." + plugin, extract( env, instance, ps, null, instance.getPluginConfig( plugin ), publish, Configs.create() ).toXML( "config" ) );
            // Files are read through the plugin instance, so their keys carry the plugin
            // instance's id, not the parent's.
            addFileContentInMetadata( envInstance, instance.getPluginConfig( plugin ), publish, installProps, meta );
        }
    }

    private void insertAdapterData( ModuleInstance0 inst, Process ps, Map<String,String> meta, Dependency adapter )
    {
        meta.put( "adapter", adapter.getOrg() + ":" + adapter.getName() );
        meta.put( "adapterVersion", adapter.getRevision() );

        Schema publish = inst.getAdapterModule().getPublishSchema();

        if( publish != null )
        {
            // Adapter config is filtered through the adapter module's publish schema, the same way
            // as the module config.
            meta.put( "xmlAdapterConfig", extract( env, inst, ps, null, inst.getAdapterConfig(), publish, Configs.create() ).toXML( "config" ) );
        }
    }

    /**
     * Copies the properties and nodes defined by the schema from a configuration,
     * resolving variables in property values, and fills in the schema defaults.
     */
    protected static Config extract( Environment env, ModuleInstance0 instance, Process process, Host host, Config instanceConfiguration,
        Schema schema, Config images )
    {
        // A missing configuration returns the target unchanged; every caller here passes a fresh
        // config, so the result is empty.
        if( instanceConfiguration == null )
        {
            return images;
        }

        images.setCodec( PropertyCodec.LEGACY_CODEC );

        PsrvVariableResolver resolver = new PsrvVariableResolver( env, instance, null, process, host, null, instanceConfiguration );

        for( Property<?> p : schema.getProperties() )
        {
            // Password properties are read as their raw value with get instead of getString.
            String val = ( p.getType() == PtyType.PASSWORD )
                ? ( String ) p.get( instanceConfiguration )
                : p.getString( instanceConfiguration );

            try
            {
                // Only values containing ${ go through the resolver; if evaluation throws, the
                // error is logged and the unresolved text is still stored below.
                if( ( val != null ) && val.contains( "${" ) )
                {
                    val = resolver.evaluate( val );
                }
            }
            catch( Exception e )
            {
                log.error( e, "Could not evaluate install properties in %s", instanceConfiguration );
            }

            // Every schema property is set on the target, even when val is null.
            p.set( images, val );
        }

        for( Schema nodeDef : schema.getNodes() )
        {
            instanceConfiguration.streamNodes( nodeDef.getName() ).forEach( nodeConf ->
            {
                // Each matching child node is extracted recursively into a fresh config with the
                // child schema and added under its own name, so nesting is kept.
                images.addNode( nodeConf.getName(), extract( env, instance, process, host, nodeConf, nodeDef, Configs.create() ) );
            } );
        }

        schema.fillDefaults( images );

        return images;
    }

    protected void addFileContentInMetadata( EnvInstance instance, Config config, Schema schema, Config installProps,
        Map<String,String> meta )
    {
        // No config means no files; this also stops the recursion for nodes or plugins without
        // config.
        if( config == null )
        {
            return;
        }

        for( Property<?> p : schema.getProperties() )
        {
            // Only PATH properties are considered, and each value is first evaluated against the
            // group's install properties.
            if( p.getType() == PtyType.PATH )
            {
                String val = p.getString( config );

                try
                {
                    // If evaluation fails, the error is logged and the unevaluated value is still
                    // checked for the prefix.
                    val = InstallPropResolver.evaluate( val, installProps );
                }
                catch( Exception e )
                {
                    log.error( "Could not evaluate install properties in %s", config, e );
                }

                // Only paths under the instance directory are read; any other value is ignored.
                if( ( val != null ) && val.startsWith( INSTANCE_DIR_VARIABLE ) )
                {
                    // Drops the 14-character prefix plus one separator, so
                    // ${instanceDir}/conf/app.xml becomes conf/app.xml; a bare ${instanceDir}
                    // gives an empty path because of the min.
                    String pathname = val.substring( Math.min( INSTANCE_DIR_VARIABLE.length() + 1, val.length() ) );

                    try
                    {
                        String fileContentsAsString = instance.getFileManager().getFileAsString( pathname );
                        // The key joins file, instance id and property name with dots, such as
                        // file.inst1.logConfig. The same property in several child nodes of one
                        // instance maps to one key, so the later value wins and a warning is
                        // logged.
                        String key = "file." + instance.getId() + "." + p.getName();
                        String old = meta.put( key, fileContentsAsString );
                        if( old != null )
                        {
                            log.warn( "Metadata with key = %s overridden", key );
                        }
                    }
                    catch( Exception e )
                    {
                        // A file that cannot be read is logged and skipped, and the remaining
                        // properties are still processed.
                        log.error( "Unable to locate the specified file at the given path %s in %s", pathname, instance );
                    }

                }
            }
        }

        // Child nodes are walked recursively with the same meta map and install properties.
        for( Schema nodeDef : schema.getNodes() )
        {
            config.streamNodes( nodeDef.getName() ).forEach(
                nodeConf -> addFileContentInMetadata( instance, nodeConf, nodeDef, installProps, meta ) );
        }
    }
}
