/*
 * Wraps one module revision stored in a directory, whose module.xml is parsed into the inherited
 * cfg before anything else runs. The constructor requires ORG and fills a missing NAME and REV
 * from the parent directory's name and the directory's own name. The schema and publish schema are
 * handed to Memo objects as suppliers instead of being built in the constructor. Computed
 * dependencies are read through a FileLoader over computedDeps.xml, and setComputedDeps rewrites
 * or deletes that same file. Resources listed in the config are read from disk and their text is
 * embedded in each resource's metadata.
 */
package com.dorsavia.psrv.repo.fs;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.XMLSchemaBuilder;
import com.dorsavia.ixs.parse.IXS;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.FileManager;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.impl.CfgVersionedModule;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.FileLoader;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.impl.ResourceInfoImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.xml.sax.SAXException;

public class FSVersionedModule extends CfgVersionedModule implements VersionedModule {
    private static final Log log = Logging.get(FSVersionedModule.class);
    private final File dir;
    private final FileLoader<Collection<Dependency>> computedDeps;
    private final Memo<Schema> schemaMemo;
    private final Memo<Schema> publishSchemaMemo;

    public FSVersionedModule(File dir) {
        super(readConfig(dir));
        // ORG is not filled in like NAME and REV. When module.xml is missing, readConfig's
        // fallback already sets ORG from the grandparent directory, so this check fails only for a
        // module.xml that lacks org.
        if (!S.VersionedModule.ORG.isSet(cfg)) {
            throw new IllegalArgumentException("org not set in module.xml: "+dir);
        }
        if (!S.VersionedModule.NAME.isSet(cfg)) {
            // For dir repo/acme/mymod/1.2 this gives NAME "mymod", and the next block gives REV
            // "1.2".
            S.VersionedModule.NAME.set(cfg, dir.getParentFile().getName());
        }
        if (!S.VersionedModule.REV.isSet(cfg)) {
            S.VersionedModule.REV.set(cfg, dir.getName());
        }
        this.dir = dir;
        // The parser turns computedDeps.xml into a Dependency collection. The last argument is a
        // supplier that yields null.
        computedDeps = new FileLoader<>(new File(dir, "computedDeps.xml"), df -> FSProcess.readDeps(Configs.parseXml(df)), () -> null);
        schemaMemo = new Memo<>(() -> extractSchema(dir));
        publishSchemaMemo = new Memo<>(() -> extractPublishSchema(cfg));
    }

    /**
     * Parses schema.xml if it exists, then each file named by a "schema" node's path, all into one
     * builder, so their definitions build up a single schema. A failure on schema.xml itself is
     * thrown to the caller. A failure on a referenced file is only logged, and that file is
     * skipped.
     */
    private Schema extractSchema(File dir) throws IOException, SAXException {
        SchemaImpl schema = new SchemaImpl();
        XMLSchemaBuilder builder = new XMLSchemaBuilder(schema);
        File file = new File(dir, "schema.xml");
        if (file.exists()) IXS.parse(file.getAbsolutePath(), builder);
        cfg.streamNodes("schema").forEach(n -> {
            try {
                String path = n.getString("path");
                // Skipping "schema.xml" keeps that file from being parsed a second time when a
                // node names it.
                if (path != null && !path.equals("schema.xml")) {
                    IXS.parse(new File(dir, path).getAbsolutePath(), builder);
                }
            } catch (Exception e) {
                log.error("Could not open schema file referenced in %s: %s", n, e);
            }
        });
        return schema;
    }

    @Override
    public File getDir() {
        return dir;
    }

    public Config open(String path) {
        // Makes the path relative to dir: "/conf/a.xml" has its slash converted to the platform
        // separator and the leading separator stripped, giving "conf/a.xml" (or "conf\a.xml" on
        // Windows). A missing file gives null, not an empty config.
        path = path.replace("/", File.separator);
        while (path.startsWith(File.separator)) {
            path = path.substring(File.separator.length());
        }
        File file = new File(dir, path);
        if (file.exists()) {
            return Configs.parseXml(file);
        } else {
            return null;
        }
    }

    public void updateLabel(String label) {
        S.VersionedModule.LABEL.set(cfg, label);
    }

    public void save() {
        // Overwrites module.xml with the current cfg, including any label set through updateLabel.
        cfg.saveAsXml(file(dir));
    }

    /**
     * Static because it runs inside the super(...) call, before any instance field exists.
     */
    protected static Config readConfig(File dir) {
        File module = file(dir);
        if (module.exists()) {
            return Configs.parseXml(module, false, false);
        } else {
            log.warn("Could not open versioned module in dir %s", dir);
            // Fallback identity taken from the directory layout org/name/rev, using the
            // grandparent, the parent and the directory itself.
            return Configs.create(S.VersionedModule.ORG, dir.getParentFile().getParentFile().getName(),
                                  S.VersionedModule.NAME, dir.getParentFile().getName(),
                                  S.VersionedModule.REV, dir.getName());
        }
    }

    private static File file(File dir) {
        return new File(dir, "module.xml");
    }

    @JsonIgnore
    public Config getRawSchema() {
        File file = new File(dir, "schema.xml");
        return file.exists() ? Configs.parseXml(file, false, false) : new ConfigImpl();
    }

    @Override
    public Schema getSchema() {
        return schemaMemo.get();
    }

    @Override
    public FileManager getFileManager() {
        // Builds a new FileAccessor rooted at dir on each call.
        return new FileAccessor(dir.toPath());
    }

    @Override
    public boolean isResolved() {
        return true;
    }

    @Override
    public Collection<ResourceInfo> getResources() {
        return cfg.getNodes("resource").stream().map(this::toResource).collect(Collectors.toList());
    }

    @Override
    public Schema getPublishSchema() {
        return publishSchemaMemo.get();
    }

    /**
     * The file text is stored under the "data" key and replaces any "data" entry from meta. It is
     * decoded with the platform default charset. An IOException becomes a RuntimeException, so one
     * unreadable file makes the whole getResources call fail.
     */
    private ResourceInfo toResource(Config node) {
        Config metaNode = node.getNode("meta");
        Map<String, String> meta = metaNode != null ? metaNode.toStringMap() : new HashMap<>();
        String path = node.getString("path");
        File file = new File(dir, path);
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            meta.put("data", new String(bytes));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new ResourceInfoImpl(node.getString("serviceType"),
                node.getString("serviceId"),
                node.getString("resourceType"),
                node.getString("resourceId"),
                meta);
    }

    @Override
    public Collection<Dependency> getComputedDeps() {
        return computedDeps.get();
    }
    @Override
    public void setComputedDeps(Collection<Dependency> deps) {
        // A null argument deletes computedDeps.xml, and the boolean result of the delete is
        // ignored. Any other value is written through FSProcess.saveDeps.
        File df = new File(dir, "computedDeps.xml");
        if (deps == null) {
            df.delete();
        } else {
            FSProcess.saveDeps(df, deps);
        }
    }
}
