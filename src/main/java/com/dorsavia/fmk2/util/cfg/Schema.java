/*
 * Describes a configuration schema: a named tree of properties and child schemas with cardinality
 * limits, GUI hints and documentation. Jackson reads it through JsonSchemaParser and, through the
 * inclusion annotations, omits empty or default getters when writing it. Besides the abstract
 * accessors, it supplies a factory from a bean class and default methods that copy default values
 * into a Config and write the schema's XML to a file.
 */
package com.dorsavia.fmk2.util.cfg;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.fmk2.util.cfg.util.JsonSchemaParser;
import com.dorsavia.io.Files;
import com.dorsavia.xml.ToXML;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Configuration schema definition.
 */
@JsonDeserialize(using = JsonSchemaParser.class)
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public interface Schema extends ToXML {

    @JsonIgnore
    Schema getParent();

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    int getMinCardinality();

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    int getMaxCardinality();

    @JsonInclude(JsonInclude.Include.NON_NULL)
    String getName();

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @GUI
    String getLabel();

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @GUI
    String getLabelPlural();

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @GUI
    String getKeyProperty();

    @GUI
    boolean getMergeInParent();

    @GUI
    String getCategory();

    @GUI
    String[] getShowInParent();

    @GUI
    boolean getShowTreeNodes();

    @GUI
    String getEnabledIf();

    @JsonInclude(JsonInclude.Include.NON_NULL)
    String getDocumentation();

    String toXML(String name) throws IOException;

    Schema getNode(String name);

    void importClass(Class<?> cls);

    void validate(Config cfg);

    Property<?> get(String name);

    Property<?> get(String name, boolean strict);

    @JsonInclude
    Collection<Property<?>> getProperties();

    @JsonInclude
    Schema[] getNodes();

    Schema getChild(String name);

    Schema clone();

    /** Return the origin of this schema */
    @JsonIgnore
    String getOrigin();

    /** Create schema from a bean class */
    static SchemaImpl create(Class<?> cls) {
        // The schema is named after the class's simple name, so a class com.example.ServerConfig
        // gives a schema named "ServerConfig".
        SchemaImpl schema = new SchemaImpl(cls);
        schema.setName(cls.getSimpleName());
        return schema;
    }

    /** Add default property values to the passed configuration. Does not overwrite already set properties */
    default void fillDefaults(Config cfg) {
        // A property is skipped when the config already has it set or when it has no default, so
        // null defaults are never written.
        for (Property p : getProperties()) {
            if (!cfg.isSet(p) && p.getDefaultValue() != null) {
                cfg.set(p, p.getDefaultValue());
            }
        }
    }

    /** Save schema as XML file to disk */
    default void saveAsXml(File file) {
        try {
            // The root element is named "schema" and the text is stored as UTF-8 bytes;
            // IOException, including the one getBytes declares for an unknown charset, is rethrown
            // as RuntimeException.
            Files.store(file, toXML("schema").getBytes("UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
