/*
 * Builds a FileInfo from a JSON object through its package-private all-fields constructor, reading
 * path, isDir, size, timestamp and exists by name.
 */
package com.dorsavia.agent.cmd.dto;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public class FileInfoDeserializer extends JsonDeserializer<FileInfo> {
    @Override
    public FileInfo deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        ObjectNode tree = jp.getCodec().readTree(jp);
        JsonNode absolute = tree.get("absolute");
        return new FileInfo(
                tree.get("path").asText(),
                absolute != null ? absolute.asBoolean() : true,
                tree.get("isDir").asBoolean(),
                tree.get("size").asLong(),
                tree.get("timestamp").asLong(),
                tree.get("exists").asBoolean()
        );
    }

}
