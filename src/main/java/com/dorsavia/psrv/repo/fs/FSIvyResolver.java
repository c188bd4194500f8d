/*
 * Keeps a resolver's config in an XML file and uses the name of the file's parent directory as the
 * resolver ID. The constructor and update both force the ID from that directory name, so any ID
 * stored in the file is overridden. update also writes the rebuilt config to the file straight
 * away.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.impl.CfgIvyResolver;

import java.io.File;

public class FSIvyResolver extends CfgIvyResolver {
    private final File file;

    public FSIvyResolver(File file) {
        super(Configs.parseXml(file));
        this.file = file;
        ID.set(cfg, file.getParentFile().getName());
    }


    public void update(Config cfg, String source) {
        this.cfg = tweakResolverConfig(cfg, source);
        ID.set(this.cfg, file.getParentFile().getName());
        this.cfg.saveAsXml(file);
    }

    public static Config tweakResolverConfig(Config cfg, String source) {
        Config dst = new ConfigImpl("resolver");
        cfg.dumpInto(dst);
        // The textual swap below depends on toXML rendering this empty node exactly as "<def/>".
        dst.addNode("def", new ConfigImpl("def"));
        // The source text is spliced in unescaped and the whole string is re-parsed, so markup
        // inside source becomes child elements of def rather than plain text.
        String xml = dst.toXML("resolver").replace("<def/>", "<def>" + source + "</def>");
        return Configs.parseXmlString(xml);
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "FSIvyResolver{" + getId() + "=" + getName() + "}";
    }
}
