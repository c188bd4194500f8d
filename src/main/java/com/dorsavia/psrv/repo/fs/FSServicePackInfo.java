/*
 * Represents a service pack stored in one directory: its config lives in service-pack.xml, its
 * release notes in releaseNotes.json and its downloaded jar list in jar-info.xml, each read or
 * written on call. The distribution id is not stored but looked up through the pack's customer,
 * and updateAndSave fires an update event for that customer after saving.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.impl.CfgDependency;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.CfgServicePackInfo;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.psrv.util.relnote.DistReleaseNote;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

public class FSServicePackInfo extends CfgServicePackInfo {
    private static final Log log = Logging.get(FSServicePackInfo.class);
    private final File dir;
    private final Repository repo;

    public FSServicePackInfo(File dir, Config cfg, Repository repo) {
        super(cfg);
        this.dir = dir;
        this.repo = repo;
    }

    @Override
    public String getDistributionId() {
        // Resolved through the repository's customer manager on each call.
        return repo.getCustomerManager().getCustomer(getCustomerId()).getDistributionId();
    }
    
    @Override
    public void updateAndSave(Config config) {
        // The config is replaced before saving, so save writes the new one.
        this.cfg = config;
        this.save();
        repo.fireUpdate(Customer.class, repo.getCustomerManager().getCustomer(getCustomerId()));
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public void save() {
        cfg.saveAsXml(new File(dir, "service-pack.xml"));
        fireOnSave();
    }

    @Override
    public void setReleaseNote(DistReleaseNote notes) {
        try {
            Json.MAP.writeValue(noteFile(), notes);
        } catch (IOException e) {
            throw ExceptUtils.asRuntime(e);
        }
    }

    private File noteFile() {
        return new File(dir, "releaseNotes.json");
    }

    @Override
    public DistReleaseNote getReleaseNote() {
        try {
            File file = noteFile();
            // A missing file gives null, and a read or parse failure is logged and also gives
            // null, unlike setReleaseNote, which rethrows.
            if (!file.exists()) return null;
            return Json.MAP.readValue(file, DistReleaseNote.class);
        } catch (IOException e) {
            log.error(e);
            return null;
        }
    }

    @Override
    public Collection<Dependency> getDownloadedJars() {
        File file = new File(dir,"jar-info.xml");
        // Without jar-info.xml the list is empty; otherwise each jar node becomes one
        // CfgDependency.
        if (!file.exists()) {
            return Collections.emptyList();
        }
        Config cfg = Configs.parseXml(file);
        return cfg.getNodes("jar").stream().map(CfgDependency::new).collect(Collectors.toList());
    }

    @Override
    public void setDownloadedJars(Collection<Dependency> deps) {
        // Rewrites jar-info.xml in full under root element jars; an empty collection leaves a file
        // with no jar nodes.
        Config cfg = new ConfigImpl();
        for (Dependency dep : deps) {
            cfg.addNode("jar",dep.asConfig());
        }
        File file = new File(dir,"jar-info.xml");
        cfg.setName("jars");
        cfg.saveAsXml(file);
    }
}
