/*
 * Supplies the env PropertyCodec through FileLoader. The first lambda parses the keys file as XML
 * and builds a codec with KeyUtil, logging each reload. The second returns the built-in legacy
 * codec and logs the fallback.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.util.FileLoader;
import com.dorsavia.soa.util.KeyUtil;

import java.io.File;

/**
 * Loads the env codec from its keys file, falling back to the legacy codec.
 */
public class CodecLoader extends FileLoader<PropertyCodec> {
    private static final Log log = Logging.get(CodecLoader.class);

    public CodecLoader(File file) {
        super(file, f -> {
            log.info("Reloading env codec %s", file);
            return KeyUtil.createCodec(Configs.parseXml(f));
        }, () -> {
            log.info("Env keys not found, using legacy codec");
            return PropertyCodec.LEGACY_CODEC;
        });
    }
}
