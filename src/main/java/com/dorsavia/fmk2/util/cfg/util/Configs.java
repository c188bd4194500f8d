package com.dorsavia.fmk2.util.cfg.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.dorsavia.atx.util.XML2ATX;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.io.Files;
import com.dorsavia.ixs.parse.IXS;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.PropertyInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.InputSource;

/**
 * Static helpers that build Configs from ATX, XML, JSON, maps, name/value pairs and properties
 * files.
 */
public class Configs {
    private static final Log log = Logging.get(Configs.class);
    /**
     * Shared builders with a null destination, used by parse calls that produce a fresh Config.
     * parseATX with a destination builds its own builder per call.
     */
    private static final XMLConfigBuilder
            WITH_PROPERTY_TAG = new XMLConfigBuilder(null, true),
            NO_PROPERTY_TAG = new XMLConfigBuilder(null, false);

    public static Config parseATX(boolean allowPropertyTags, String... atx) {
        return parseATX(null, allowPropertyTags, atx);
    }

    public static Config parseATX(String... atx) {
        return parseATX((Config) null, atx);
    }

    public static Config parseATX(Config dst, String... atx) {
        // ATX parsing allows property tags by default, while the XML overloads below default to
        // not allowing them.
        return parseATX(dst, true, atx);
    }

    public static Config parseATX(Config dst, boolean allowPropertyTags, String... atx) {
        // With no ATX strings, a new empty ConfigImpl is returned without parsing, and dst is left
        // untouched.
        if (atx.length == 0) return new ConfigImpl();
        try {
            return IXS.parseATX(new XMLConfigBuilder(dst, allowPropertyTags), atx);
        } catch (Exception e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }

    public static Config parseXml(InputStream in) {
        return parseXml(in, false);
    }

    public static Config parseXml(InputStream in, boolean allowPropertyTags) {
        try {
            return IXS.parse(in, allowPropertyTags ? WITH_PROPERTY_TAG : NO_PROPERTY_TAG);
        } catch (Exception e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }

    public static Config parseXml(byte[] buf, int off, int len) {
        try {
            // The byte-range variant never allows property tags.
            return IXS.parse(buf, off, len, NO_PROPERTY_TAG);
        } catch (Exception e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }

    public static Config parseXml(File file, boolean create) {
        return parseXml(file, create, false);
    }

    public static Config parseXml(File file, boolean create, boolean allowPropertyTags) {
        if (log.isDebugEnabled()) log.debug("Parsing %s", file);
        try {
            try (FileInputStream in = new FileInputStream(file)) {
                InputSource src = new InputSource(in);
                // Gives the SAX source the file's absolute path as its system id, so relative
                // references in the document resolve against the file's location.
                src.setSystemId(file.getAbsolutePath());
                return IXS.parse(src, allowPropertyTags ? WITH_PROPERTY_TAG : NO_PROPERTY_TAG);
            }
        } catch (FileNotFoundException e) {
            // A missing file with create set is replaced by a new empty config, which is saved to
            // that file and returned. Without create the result is null. Any other failure is
            // rethrown.
            if (create) {
                Config cfg = create();
                cfg.saveAsXml(file);
                return cfg;
            }
            return null;
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    public static Config parseXml(File file) {
        return parseXml(file, false, false);
    }

    public static Config parseXmlString(String source) {
        return Configs.parseXmlString(source, false);
    }

    public static Config parseXmlString(String source, boolean allowPropertyTags) {
        try {
            return IXS.parseStr(source, allowPropertyTags ? WITH_PROPERTY_TAG : NO_PROPERTY_TAG);
        } catch (Exception e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }

    /**
     * Creates a new {@code Config} from the given property name/value pairs.
     * Keys must be {@code String}s, {@code Property}s or {@code PropertyInfo}s;
     * values are converted with {@code toString()}. If the value is
     * {@code null}, the property is not added.
     *
     * @param pairs a sequence of name/value pairs
     */
    public static Config create(Object... pairs) {
        return fill(new ConfigImpl(getCapacityForPairs(pairs)), pairs);
    }

    /**
     * Creates a new empty {@code Config} bound to the given schema and named
     * after it.
     *
     * @param schema the schema to use (cannot be null)
     */
    public static Config create(Schema schema) {
        ConfigImpl cfg = new ConfigImpl();
        cfg.setSchema(schema);
        cfg.setName(schema.getName());
        return cfg;
    }

    /**
     * Creates a new {@code Config} bound to the given schema from the given
     * property name/value pairs. Keys must be {@code String}s,
     * {@code Property}s or {@code PropertyInfo}s; values are converted with
     * {@code toString()}. If the value is {@code null}, the property is not added.
     *
     * @param schema the schema to use (cannot be null)
     * @param pairs  a sequence of name/value pairs
     */
    public static Config create(Schema schema, Object... pairs) {
        ConfigImpl cfg = new ConfigImpl(getCapacityForPairs(pairs));
        cfg.setSchema(schema);
        cfg.setName(schema.getName());
        return fill(cfg, pairs);
    }

    private static int getCapacityForPairs(Object[] pairs) {
        // Two array slots per property, so 0.7 of the length leaves some headroom. For example, 10
        // arguments (5 properties) give 7. The cast truncates, so 3 arguments give 2.
        return (int) (pairs.length * 0.7);
    }

    /**
     * Creates a new config.
     */
    public static Config create() {
        return new ConfigImpl();
    }

    /**
     * Populates the given {@code Config} from the given property name/value pairs.
     * Keys must be {@code String}s, {@code Property}s or {@code PropertyInfo}s;
     * values are converted with {@code toString()}. If the value is
     * {@code null}, the property is not added.
     *
     * @param cfg   the config to populate
     * @param pairs a sequence of name/value pairs
     * @return the same config that was passed
     */
    public static Config fill(Config cfg, Object... pairs) {
        // Checked before anything is set. A bad key type, by contrast, is detected inside the
        // loop, after earlier pairs have already been applied.
        if ((pairs.length & 1) == 1) {
            throw new IllegalArgumentException("Expecting even number of arguments");
        }
        for (int i = 0; i < pairs.length; i += 2) {
            Object key = pairs[i];
            Object value = pairs[i + 1];
            // A null value skips the pair entirely, including the key type check.
            if (value != null) {
                if (key instanceof Property) {
                    ((Property) key).set(cfg, value.toString());
                } else if (key instanceof PropertyInfo || key instanceof String) {
                    cfg.set(key.toString(), value.toString());
                } else {
                    throw new IllegalArgumentException("Keys must be String, Property or PropertyInfo");
                }
            }
        }
        return cfg;
    }

    private static Config parse(Schema schema, JsonParser jp, JsonConfigParser parser) throws IOException {
        // readStart is true, so the parser consumes the opening token itself. A top-level JSON
        // null makes parseJson return null. The config is named after the schema, or left unnamed
        // without one.
        return parser.parseConfig(schema != null ? schema.getName() : null, schema, jp, true);
    }

    public static Config parseJson(Schema schema, String json) {
        // String input defaults to WARN_INCLUDE, whereas stream input (below) defaults to
        // WARN_IGNORE.
        return parseJson(schema, json, JsonConfigParser.UnknownEntryBehaviour.WARN_INCLUDE);
    }

    public static Config parseJson(Schema schema, String json, JsonConfigParser.UnknownEntryBehaviour behaviour) {
        return parseJson(schema, json, behaviour, true);
    }

    public static Config parseJson(Schema schema, String json, JsonConfigParser.UnknownEntryBehaviour behaviour, boolean dePluralize) {
        return parseJson(schema, null, json, behaviour, dePluralize);
    }

    public static Config parseJson(Schema schema, PropertyCodec codec, String json, JsonConfigParser.UnknownEntryBehaviour behaviour, boolean dePluralize) {
        if (log.isDebugEnabled()) log.debug("Parsing config: %s", json);
        try {
            JsonParser jp = new JsonFactory().createParser(json);
            JsonConfigParser parser = new JsonConfigParser();
            parser.setCodec(codec);
            parser.setBehaviour(behaviour);
            parser.setDePluralize(dePluralize);
            return parse(schema, jp, parser);
        } catch (Exception e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }

    public static Config parseJson(Schema schema, byte[] bytes, int offset, int length) throws Exception {
        return parseJson(schema, new ByteArrayInputStream(bytes, offset, length));
    }

    public static Config parseJson(byte[] bytes, int offset, int length) throws Exception {
        return parseJson((Schema) null, new ByteArrayInputStream(bytes, offset, length));
    }

    public static Config parseJson(Schema schema, InputStream in) throws Exception {
        return parseJson(schema, in, JsonConfigParser.UnknownEntryBehaviour.WARN_IGNORE, true);
    }

    public static Config parseJson(Schema schema, InputStream in, JsonConfigParser.UnknownEntryBehaviour behaviour) throws Exception {
        return parseJson(schema, in, behaviour, true);
    }

    public static Config parseJson(Schema schema, InputStream in, JsonConfigParser.UnknownEntryBehaviour behaviour, boolean dePluralize) throws Exception {
        return parseJson(schema, null, in, behaviour, dePluralize);
    }

    public static Config parseJson(Schema schema, PropertyCodec codec, InputStream in, JsonConfigParser.UnknownEntryBehaviour behaviour, boolean dePluralize) throws Exception {
        if (log.isDebugEnabled()) {
            // At debug level the whole stream is buffered to log it. in is then replaced by the
            // buffer so the parser still sees every byte. The log text uses the platform default
            // charset.
            byte[] bytes = Files.readFully(in);
            log.debug("Parsing config: %s", new String(bytes));
            in = new ByteArrayInputStream(bytes);
        }
        JsonParser jp = new JsonFactory().createParser(in);
        JsonConfigParser parser = new JsonConfigParser();
        parser.setCodec(codec);
        parser.setDePluralize(dePluralize);
        parser.setBehaviour(behaviour);
        return parse(schema, jp, parser);
    }

    /**
     * Create a non-typed, dynamic config from the given map.
     */
    public static Config fromMap(Map<?, ?> map) {
        return fromMap("Config", map);
    }

    /**
     * Create a non-typed, dynamic config from the given map.
     */
    public static Config fromMap(String name, Map<?, ?> map) {
        Config c = new ConfigImpl(name);
        // Keys are cast to String. A List value must contain only Maps, each becoming a child node
        // named after the key. Null values are skipped, and any other value is stored via
        // toString.
        map.forEach((k, v) -> {
            if (v instanceof List) {
                ((List<?>) v).forEach(i -> c.addNode((String) k, fromMap((String) k, (Map<?, ?>) i)));
            } else if (v != null) {
                c.set((String) k, v.toString());
            }
        });
        return c;
    }

    /**
     * @return a Properties object holding the non-null values of the schema's
     * properties in the given config
     */
    public static Properties toProperties(Config cfg, Schema schema) {
        Properties p = new Properties();
        // Only properties declared by the schema are exported. Other entries in cfg are left out.
        for (Property<?> pty : schema.getProperties()) {
            String name = pty.getName();
            String value = cfg.getString(name);
            if (value != null) {
                p.setProperty(name, value);
            }
        }
        return p;
    }

    public static Config loadProperties(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            Properties p = new Properties();
            p.load(in);
            Config cfg = create();
            // Every entry, including defaults inherited by the Properties object, is copied as a
            // string property.
            for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements(); ) {
                Object name = e.nextElement();
                cfg.set(((String) name), p.getProperty(((String) name)));
            }
            return cfg;
        } catch (FileNotFoundException ignored) {
            // A missing file yields null. Other I/O failures are wrapped unchecked.
            return null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Shortcut for {@code XML2ATX.toATX1(create(keyValues).toXML())}.
     */
    public static String createATX(Object... keyValues) {
        try {
            return XML2ATX.toATX1(Configs.create(keyValues).toXML());
        } catch (Exception e) {
            ExceptUtils.throwAsUnchecked(e);
            return null;
        }
    }
}
