/*
 * Turns a JSON object token stream into a ConfigImpl tree, where scalar fields become string
 * properties, objects and arrays of objects become child nodes, and the fields "@comments",
 * "@errors" and "@cdata" fill config metadata. With a schema, each field name is first tried as a
 * property, then as a child node (also by singular name when dePluralize is on), and otherwise
 * goes through the UnknownEntryBehaviour. The codec, dePluralize and behaviour fields are read
 * throughout a parse and by every recursive call for nested nodes, so set them before parsing.
 */
package com.dorsavia.fmk2.util.cfg.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.util.Objects;

/**
 * Parses config json into a {@code Config}.
 */
public class JsonConfigParser extends AbstractJsonParser<Config> {
    private static final Log log = Logging.get(JsonConfigParser.class);

    private boolean dePluralize = true;
    private PropertyCodec codec;

    /**
     * When enabled, plural names such as "processes" are also looked up in
     * the schema by their singular ("process"), and objects inside such an
     * array are added as nodes with the singular name.
     */
    public void setDePluralize(boolean dePluralize) {
        this.dePluralize = dePluralize;
    }

    public void setCodec(PropertyCodec codec) {
        this.codec = codec;
    }

    /**
     * Each constant combines three flags: warn logs a warning, error throws, and ignore drops the
     * entry instead of storing it as a plain string.
     */
    public enum UnknownEntryBehaviour {
        IGNORE(false, false, true),
        INCLUDE(false, false, false),
        WARN_IGNORE(true, false, true),
        WARN_INCLUDE(true, false, false),
        ERROR(false, true, true);

        private final boolean
                warn,
                error,
                ignore;

        UnknownEntryBehaviour(boolean warn, boolean error, boolean ignore) {
            this.warn = warn;
            this.error = error;
            this.ignore = ignore;
        }

        /**
         * Warn is checked before error, so only ERROR throws; with neither set, the message goes
         * to debug level. For example, WARN_IGNORE logs a warning and returns false, so the caller
         * skips the value.
         */
        boolean mustInclude(String name, Schema schema) {
            String msg = String.format("Unknown property or node: %s (in schema %s)", name, schema.getName());
            if (warn) {
                log.warn(msg);
            } else if (error) {
                throw new IllegalArgumentException(msg);
            } else if (log.isDebugEnabled()) log.debug(msg);
            return ! ignore;
        }
    }
    /**
     * Defaults to WARN_INCLUDE; the setter rejects null.
     */
    private UnknownEntryBehaviour
            behaviour = UnknownEntryBehaviour.WARN_INCLUDE;

    public JsonConfigParser() {
        super(Config.class);
    }

    /**
     * readStart is false because the parser already sits on the object's start token here; with no
     * schema, every value is stored as a string.
     */
    @Override public Config deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        return parseConfig(null, null, jp, false);
    }

    /**
     * @param name the name of the config as explicitly given by the json, or null if it is not known
     * @param schema the schema to use, or null if it is not known
     */
    public Config parseConfig(String name, Schema schema, JsonParser jp, boolean readStart) throws IOException {
        // a JSON null yields no config
        if (readStart && skip(jp, JsonToken.START_OBJECT, JsonToken.VALUE_NULL) == JsonToken.VALUE_NULL) {
            return null;
        }
        // From here the parser is expected to be just past START_OBJECT, and parsing runs to the
        // matching END_OBJECT.
        ConfigImpl cfg = new ConfigImpl();
        cfg.setCodec(codec);
        cfg.setName(name);
        cfg.setSchema(schema);
        parseConfig(schema, jp, cfg);
        return cfg;
    }

    /**
     * The value is read as a schema-less config, and each of its properties becomes the comment
     * for the property of the same name in cfg; a JSON null leaves cfg unchanged.
     */
    private void parseComments(Config cfg, JsonParser jp) throws IOException {
        Config comments = parseConfig("comments", null, jp, true);
        if (comments == null) {
            return;
        }
        for (String pty : comments.propertyNames()) {
            cfg.setComment(pty, comments.getString(pty));
        }
    }

    /**
     * Advances to the value token and stores its string form, so a scalar value is expected.
     */
    private void parseErrors(Config cfg, JsonParser jp) throws IOException {
        jp.nextToken();
        cfg.setErrors(jp.getValueAsString());
    }
    
    private void parseCData(Config cfg, JsonParser jp) throws IOException {
        jp.nextToken();
        cfg.setCData(jp.getValueAsString());
    }

    /**
     * Called with set schema and config (if schema is null, all attributes
     * assumed to be strings)
     */
    private void parseConfig(Schema schema, JsonParser jp, Config cfg) throws IOException {
        // Nested objects are consumed by recursive calls, so the END_OBJECT that ends this loop is
        // the one for the current level.
        JsonToken tok = jp.nextToken();
        while (tok != JsonToken.END_OBJECT) {
            switch (tok) {
                case VALUE_STRING:
                    parseAttribute(null, cfg, jp, JsonToken.VALUE_STRING);
                    break;
                case FIELD_NAME:
                    if ("@comments".equals(jp.getCurrentName())) {
                        parseComments(cfg, jp);
                    } else if ("@errors".equals(jp.getCurrentName())) {
                        parseErrors(cfg, jp);
                    } else if ("@cdata".equals(jp.getCurrentName())) {
                        parseCData(cfg, jp);
                    } else if (schema == null) { // no schema
                        parseAttribute(null, cfg, jp);
                    } else {
                        Property pty = schema.get(jp.getCurrentName(), false);
                        if (pty != null) {
                            parseAttribute(pty, cfg, jp);
                        } else {
                            // Not a property, so try a child schema; the extra nextToken moves
                            // onto the value because parseNodes inspects the current token.
                            Schema node = findNode(schema, jp.getCurrentName());
                            if (node != null) {
                                jp.nextToken();
                                parseNodes(node, jp, cfg);
                            } else if (behaviour.mustInclude(jp.getCurrentName(), schema)) {
                                parseAttribute(null, cfg, jp);
                            } else {
                                // Consumes the value, including any nested object or array, so the
                                // loop resumes at the next field.
                                skipNext(jp);
                            }
                        }
                    }
                    break;
                default:
                    log.warn(tok + " unexpected");
            }
            tok = jp.nextToken();
        }
    }

    /**
     * The exact name wins; the singular form is tried only when that fails, e.g. "hosts" falls
     * back to "host".
     */
    private Schema findNode(Schema schema, String name) {
        Schema node = schema.getNode(name);
        if (node == null && dePluralize && isPlural(name)) {
            node = schema.getNode(getSingular(name));
        }
        return node;
    }

    private String getSingular(String name) {
        // Dropping just the final "s" would give "processe", so this plural is handled separately.
        if (name.equals("processes")) return "process";
        return (name.endsWith("s")) ? name.substring(0, name.length() - 1) : name;
    }

    private boolean isPlural(String name) {
        return name.endsWith("s");
    }

    /**
     * Parses a single node (current token START_OBJECT) or an array of nodes
     * or strings (current token START_ARRAY); other tokens are ignored.
     */
    private void parseNodes(Schema nodeSchema, JsonParser jp, Config cfg) throws IOException {
        switch (jp.getCurrentToken()) {
            case START_ARRAY:
                String name = jp.getCurrentName();
                // readArrayContents advances onto each element before the callback and stops at
                // END_ARRAY.
                readArrayContents(jp, j -> {
                    if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                        // With dePluralize, each object in a "servers" array is added as a node
                        // named "server".
                        String nodeName = dePluralize && isPlural(name) ? getSingular(name) : name;
                        Config node = parseConfig(nodeName, nodeSchema, jp, false);
                        cfg.addNode(nodeName, node);
                    } else if(jp.getCurrentToken() == JsonToken.VALUE_STRING) {
                        // Array of strings, joined by commas into a single property
                        String value = jp.getValueAsString();
                        // Strings are appended to any existing value, so ["a","b"] under "tags"
                        // stores "a,b".
                        String pty = cfg.getString(name);
                        pty = (pty == null) ? value : pty+","+value;
                        cfg.set(name, pty);
                    } else {
                        log.warn("Ignoring unexpected %s on %s", jp.getCurrentToken(), name);
                    }
                });
                break;
            case START_OBJECT:
                // A single object becomes one node named after its field.
                Config node = parseConfig(jp.getCurrentName(), nodeSchema, jp, false);
                cfg.addNode(node.getName(), node);
                break;
            default:
                break;
        }
    }

    private void parseAttribute(Property pty, Config cfg, JsonParser jp) throws IOException {
        parseAttribute(pty, cfg, jp, jp.nextToken());
    }

    private void parseAttribute(Property pty, Config cfg, JsonParser jp, JsonToken tok) throws IOException {
        switch (tok) {
            case VALUE_STRING:
            case VALUE_NUMBER_INT:
            case VALUE_FALSE:
            case VALUE_TRUE:
            case VALUE_NUMBER_FLOAT:
                // Numbers and booleans are kept as their text, e.g. true is stored as "true"; a
                // schema property receives that same string through its own set.
                if (pty == null) {
                    cfg.set(jp.getCurrentName(), jp.getValueAsString());
                } else {
                    pty.set(cfg, jp.getValueAsString());
                }
                break;
            case START_ARRAY:
            case START_OBJECT:
                // Nested structures reached here are parsed with no schema, so their children are
                // all plain strings.
                parseNodes(null, jp, cfg);
                break;
            // A JSON null leaves the property unset.
            case VALUE_NULL:
                break;
            default:
                throw new RuntimeException("todo: " + jp.getCurrentToken());
        }
    }

    public void setBehaviour(UnknownEntryBehaviour behaviour) {
        this.behaviour = Objects.requireNonNull(behaviour);
    }
}
