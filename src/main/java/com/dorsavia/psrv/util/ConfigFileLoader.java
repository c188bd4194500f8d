/*
 * Loads a frozen Config from an XML file through FileLoader's change tracking, attaching a codec
 * and a schema taken from the suppliers on each load. The base class gets no builder and a default
 * that yields null, so a missing file gives null from get(), while loadFile here does the parsing.
 * A schema supplier set later only takes effect at the next reload.
 */
package com.dorsavia.psrv.util;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;

import java.io.File;
import java.util.function.Supplier;

public class ConfigFileLoader extends FileLoader<Config> {

    private final Supplier<PropertyCodec> codecSupplier;
    private Supplier<Schema> schemaSupplier;

    public ConfigFileLoader(File file, Supplier<PropertyCodec> codecSupplier, Supplier<Schema> schemaSupplier) {
        super(file, null, () -> null);
        this.codecSupplier = codecSupplier;
        this.schemaSupplier = schemaSupplier;
    }

    @Override
    protected Config loadFile(File file) {
        Config cfg = Configs.parseXml(file, false, true);
        cfg.setCodec(codecSupplier.get());
        cfg.setSchema(schemaSupplier.get());
        cfg.freeze();
        return cfg;
    }

    public void setSchemaSupplier(Supplier<Schema> schemaSupplier) {
        this.schemaSupplier = schemaSupplier;
    }

}
