/*
 * Stores JVM settings as XML files in one directory through an FSCollection. The collection is set
 * up with the FSJVMSetting constructor, the ID field, a "setting" root tag, a schema and the
 * repository's event sink. Lookups, updates and deletes go straight to that collection, while
 * adding first validates the config and fills in a missing ID.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.FSCollection;
import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.JVMSetting;
import com.dorsavia.psrv.repo.JVMSettingsManager;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.util.Collection;

public class FSJVMSettingsManager implements JVMSettingsManager {
    private final FSCollectionIfc<JVMSetting> settings;
    private final File dir;

    public FSJVMSettingsManager(File dir, FSRepository repo) {
        this.settings = new FSCollection<>(dir, JVMSetting.class, (JVMSetting::toXML))
                .constructor(FSJVMSetting::new).idField(S.JVMSetting.ID).rootTag("setting").schema(S.JVMSetting._SCHEMA).events(repo.events());
        this.dir = dir;
    }

    @Override
    public File getDirectory() {
        return dir;
    }

    @Override
    public Collection<JVMSetting> getSettings() {
        return settings.getAll();
    }

    @Override
    public JVMSetting addSetting(Config cfg) {
        String id = S.JVMSetting.ID.get(cfg);
        String args = S.JVMSetting.ARGS.get(cfg);
        String name = S.JVMSetting.NAME.get(cfg);
        // Args must be non-blank and a name must be present; args is checked first, so a config
        // missing both reports the missing content.
        if (args == null || args.trim().isEmpty()) {
            throw new IllegalArgumentException("No content in JVM setting");
        } else if (name == null) {
            throw new IllegalArgumentException("No name in JVM setting");
        } else if (id == null) {
            // The generated ID is the collection's new ID, a dash, and the name with non-word
            // characters removed, cut to 20 characters; e.g. new ID 7 and name "Big Heap!" give
            // "7-BigHeap".
            id = settings.getNewId() + "-" + name.replaceAll("\\W", "");
            if (id.length() > 20) {
                id = id.substring(0, 20);
            }
            S.JVMSetting.ID.set(cfg, id);
        }
        return settings.addFromConfig(cfg);
    }

    @Override
    public JVMSetting updateSetting(String id, Config cfg) {
        return settings.replaceWithConfig(id, cfg);
    }

    @Override
    public JVMSetting deleteSetting(String id) {
        return settings.remove(id);
    }

    @Override
    public boolean hasSetting(String id) {
        return settings.hasItem(id);
    }

    @Override
    public JVMSetting getSetting(String id) {
        return settings.get(id);
    }
}
