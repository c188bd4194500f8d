/*
 * Describes a properties file by its file name and the schema of its entries, loaded from or
 * stored to an XML configuration.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.Schemas;
import com.dorsavia.io.Files;
import com.dorsavia.psrv.repo.PropertiesSpec;

import java.io.File;

public class CfgPropertiesSpec implements PropertiesSpec {
    private String fileName;
    private Schema schema;

    /**
     * Reads the same `fileName` and `schema` keys that `save` writes, so a stored file read back
     * as a `Config` rebuilds an equal spec.
     */
    public CfgPropertiesSpec(final Config c) {
        this.fileName = c.getString("fileName");
        this.schema = Schemas.parse(c.getNode("schema"));
    }

    /**
     * Starts with an empty schema for a file that has no declared properties yet.
     */
    public CfgPropertiesSpec(final String fileName) {
        this.fileName = fileName;
        this.schema = new SchemaImpl();
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    @Override
    public Schema getSchema() {
        return this.schema;
    }

    public void save(final File file) throws Exception {
        final Config c = new ConfigImpl();
        c.set("fileName", this.fileName);
        c.addNode("schema", this.schema);
        // The root element is named `PropertiesSpec`, and the text is encoded as UTF-8 bytes
        // before writing.
        Files.store(file, c.toXML("PropertiesSpec").getBytes("UTF8"));
    }
}
