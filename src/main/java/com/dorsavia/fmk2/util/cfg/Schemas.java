/*
 * Static entry points that build a Schema from XML held in a file, a byte array, a string, ATX
 * fragments, a Config or a classpath resource. Each one hands the input to IXS with a fresh
 * XMLSchemaBuilder, and any checked failure is rethrown through ExceptUtils.rethrow.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.util.XMLSchemaBuilder;
import com.dorsavia.ixs.parse.IXS;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Schemas {

    public static Schema parseXML(File file) {
        // try-with-resources closes the file stream even when parsing fails.
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))){
            return IXS.parse(in, new XMLSchemaBuilder());
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    public static Schema parse(byte[] data) {
        try (InputStream in = new ByteArrayInputStream(data)){
            return IXS.parse(in, new XMLSchemaBuilder());
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    public static Schema parseXMLString(String xml) {
        try {
            return IXS.parseStr(xml, new XMLSchemaBuilder());
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    public static Schema parseATX(String ... atx) {
        try {
            return IXS.parseATX(new XMLSchemaBuilder(), atx);
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    /**
     * Serialises the Config to XML text and parses that text again.
     */
    public static Schema parse(Config node) {
        return parseXMLString(node.toXML());
    }

    /**
     * The resource is resolved through the given class's class loader. A missing resource is
     * reported as an IOException raised unchecked, and the path is recorded as the schema's
     * origin.
     */
    public static Schema parseResource(String path, Class<?> cls) {
        InputStream input = cls.getClassLoader().getResourceAsStream(path);
        if (input == null) ExceptUtils.throwAsUnchecked(new IOException("resource not found in classpath: " + path
                + " using classloader of " + cls));
        try (InputStream in = input) {
            SchemaImpl schema = IXS.parse(in, new XMLSchemaBuilder());
            schema.setOrigin(path);
            return schema;
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }

}
