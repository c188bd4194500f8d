/*
 * Loads configuration schemas in a static initializer from three XML resources into a name-keyed
 * map and serves them as JSON. Schemas from the process file whose names are in INCLUDED, plus a
 * Settings schema from its own file, form the default map returned by /api/schemas.
 * /api/schema/:className looks names up in the full map. The modifier schema is parsed once, while
 * the Property and ImportBugReport schemas are parsed again on every request.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.Schemas;
import com.dorsavia.fmk2.util.cfg.util.XMLSchemaBuilder;
import com.dorsavia.fmk2.util.cfg.util.XMLSchemasBuilder;
import com.dorsavia.ixs.parse.IXS;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;

import flak.annotations.Route;
import flak.jackson.JSON;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.SAXException;

public class SchemaHandler {
    private static final Log log = Logging.get(SchemaHandler.class);

    /**
     * Contains all schemas (used internally).
     */
    private static final Map<String, Schema> ALL_SCHEMAS = new HashMap<>();

    /**
     * Contains the schemas included in the web client (filtered from ALL_SCHEMAS).
     */
    private static final Map<String, Schema> DEFAULT_SCHEMAS = new HashMap<>();
    /**
     * Filters only the schemas from the process schema file; the other two files never add to
     * DEFAULT_SCHEMAS.
     */
    private static final Set<String> INCLUDED = new HashSet<>(Arrays.asList(
            "Customer", "EnvInfo", "EnvSettings", "User", "Host", "Process", "ModuleInstance", "Release",
            "Settings",
            "PublishDistrib", "VersionedPackage", "ServicePackInfo",
            "ProcessGroup"));
    /**
     * Declared before the static block, so it is parsed first during class initialization.
     */
    private static final Schema SCHEMA_MODIFIER = Schemas.parseResource("fmk2-commons/schema_modifier.xml", ProcessServer.class);

    static {
        try {
            if(log.isDebugEnabled())
                log.debug("Parsing schemas");
            for (Schema schema : loadSchemas("/psrv/schema_process.xml")) {
                ALL_SCHEMAS.put(schema.getName(), schema);
                if (INCLUDED.contains(schema.getName()))
                    DEFAULT_SCHEMAS.put(schema.getName(), schema);
            }
            // Files load in this order, so a later file replaces an earlier schema with the same
            // name in ALL_SCHEMAS.
            for (Schema schema : loadSchemas("/profiler-api/schemas.xml")) {
                ALL_SCHEMAS.put(schema.getName(), schema);
            }
            for (Schema schema : loadSchemas("/psrv-agent-utils/schemas.xml")) {
                ALL_SCHEMAS.put(schema.getName(), schema);
            }

            // Settings comes from its own schema file
            DEFAULT_SCHEMAS.put("Settings", (Schema)IXS.parse("/psrv/schema_psrv.xml", new XMLSchemaBuilder()));

            if(log.isDebugEnabled())
                log.debug("Parsing schemas: done");
        }
        catch (Exception e) {
            // Failures are only logged, so the maps keep whatever was loaded before the error and
            // the class still initializes.
            log.error(e);
        }
    }

    private static List<Schema> loadSchemas(String url) throws SAXException, IOException {
        return IXS.parse(url, new XMLSchemasBuilder());
    }

    @Route("/api/schema/:className")
    @JSON
    public Schema getSchema(String className) {
        return load(className);
    }

    /**
     * Searches the full map, not the default one; an unknown name throws IllegalArgumentException.
     */
    public static Schema load(String className) {
        Schema schema = ALL_SCHEMAS.get(className);
        if (schema != null)
            return schema;
        else
            throw new IllegalArgumentException("Unknown schema: " + className);
    }

    @Route("/api/schema/modifier")
    @JSON
    public Schema getModifierSchema() {
        return SCHEMA_MODIFIER;
    }

    @Route("/api/schema/Property")
    @JSON
    public Schema getPropertySchema() {
        return Schemas.parseResource("fmk2-config/property-meta.xml", Property.class);
    }

    @Route("/api/schema/ImportBugReport")
    @JSON
    public Schema getImportBugReportSchema() {
        return Schemas.parseResource("psrv-common/schema_import_br.xml", ProcessServer.class);
    }

    @Route("/api/schemas")
    @JSON
    public Map<String, Schema> getSchemas() {
        // Returns the shared static map itself, not a copy.
        return DEFAULT_SCHEMAS;
    }
}
