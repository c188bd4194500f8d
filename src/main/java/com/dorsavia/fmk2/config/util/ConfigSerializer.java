/*
 * Writes a Config tree as a Jackson JSON object. Each level holds optional @cdata and @errors
 * strings, then typed property fields, then an @comments map, then its child nodes. With a schema,
 * children limited to exactly one occurrence become a single object and all others become arrays
 * of objects. Without a schema, every child name becomes an array. Elements inside arrays are
 * written with no schema.
 */
package com.dorsavia.fmk2.config.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PtyType;
import com.dorsavia.fmk2.util.cfg.Schema;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Predicate;

public class ConfigSerializer extends JsonSerializer<Config> {

    @Override
    public void serialize(Config cfg, JsonGenerator j, SerializerProvider provider)
            throws IOException {
        j.writeStartObject();
        // A null schema selects the schema-less node path.
        serializeContents(cfg.getSchema(), cfg, j);
        j.writeEndObject();
    }

    private void serializeContents(Schema schema, Config cfg, JsonGenerator j) throws IOException {
        serializeCData(cfg, j);
        serializeError(cfg, j);
        serializeProperties(cfg, j);
        if (schema != null) {
            serializeNodes(schema, cfg, j);
        } else {
            serializeNodes(cfg, j, n -> true);
        }
    }

    private void serializeContents(Config cfg, JsonGenerator j) throws IOException {
        serializeContents(null, cfg, j);
    }

    private void serializeCData(Config cfg, JsonGenerator j) throws IOException {
        String cdata = cfg.getCData();
        if (cdata != null) {
            j.writeStringField("@cdata", cdata);
        }
    }

    private void serializeError(Config cfg, JsonGenerator j) throws IOException {
        String errors = cfg.getErrors();
        if (errors != null) {
            j.writeStringField("@errors", errors);
        }
    }

    private void serializeProperties(Config cfg, JsonGenerator j) throws IOException {
        // Comments are gathered while the properties are written and emitted afterwards as one
        // @comments object keyed by property name; the field is left out when no property has one.
        HashMap<String, String> comments = new HashMap<>();
        for (String p : cfg.propertyNames()) {
            serializeProperty(cfg, j, p);
            String comment = cfg.getComment(p);
            if (comment != null) {
                comments.put(p, comment);
            }
        }
        if (!comments.isEmpty()) {
            serializeComments(comments, j);
        }
    }

    private void serializeProperty(Config cfg, JsonGenerator j, String p) throws IOException {
        Property<?> pty = cfg.getPropertyDef(p);
        // A property with no definition is written as a string.
        PtyType type = pty == null ? PtyType.STRING : pty.getType();
        switch (type) {
            case BOOL:
                j.writeBooleanField(p, cfg.getBoolean(p));
                break;
            case TEXT:
                j.writeStringField(p, cfg.getText(p));
                break;
            // Every type other than BOOL and TEXT, STRING included, is read with getString.
            default:
                j.writeStringField(p, cfg.getString(p));
                break;
        }
    }

    private void serializeComments(HashMap<String, String> comments, JsonGenerator j)
            throws IOException {
        j.writeObjectField("@comments", comments);
    }

    private void serializeNodes(Config cfg, JsonGenerator j, Predicate<String> accept)
            throws IOException {
        // Each accepted name gives one array field with one object per node, in streamNodes order.
        // ThrowingConsumer.of adapts the IOException-throwing lambda to forEach.
        for (String nodeName : getNodeNames(cfg)) {
            if (accept.test(nodeName)) {
                j.writeArrayFieldStart(nodeName);
                cfg.streamNodes(nodeName).forEach(
                        ThrowingConsumer.of(n -> {
                                    j.writeStartObject();
                                    serializeContents(n, j);
                                    j.writeEndObject();
                                }));
                j.writeEndArray();
            }
        }
    }

    private void serializeNodes(Schema schema, Config cfg, JsonGenerator j)
            throws IOException {
        // single-valued schema nodes are written as plain objects
        for (Schema n : schema.getNodes()) {
            // When several nodes share a single-valued name, only the first is written; when there
            // are none, no field appears.
            if (n.getMaxCardinality() == 1) {
                cfg.streamNodes(n.getName())
                        .limit(1)
                        .forEach(
                                ThrowingConsumer.of(config -> {
                                    j.writeObjectFieldStart(n.getName());
                                    // The child schema n is passed down, so nested levels keep
                                    // schema-driven output.
                                    serializeContents(n, config, j);
                                    j.writeEndObject();
                                }));
            }
        }
        // Sends the remaining names down the array path: those missing from the schema or not
        // limited to one. Example: with schema node db at max 1, two db nodes and three unlisted
        // host nodes give db as one object and host as an array of three.
        serializeNodes(cfg, j, (name) -> {
            Schema node = schema.getNode(name);
            return node == null || node.getMaxCardinality() != 1;
        });
    }

    private String[] getNodeNames(Config cfg) {
        // The set removes repeated names, so the order of array fields follows HashSet iteration
        // rather than node order.
        HashSet<String> names = new HashSet<>();
        for (Config n : cfg.getAllNodes()) {
            names.add(n.getName());
        }
        return names.toArray(new String[0]);
    }

}
