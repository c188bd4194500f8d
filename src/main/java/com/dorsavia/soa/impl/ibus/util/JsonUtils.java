/*
 * Shared Jackson setup. It provides one ObjectMapper that ignores unknown JSON properties and map
 * readers and writers built from it. It also provides a Serializer that stores auth tokens as JSON
 * through the same mapper.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.dorsavia.io.Serializer;
import com.dorsavia.soa.impl.ibus.AuthToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class JsonUtils {

    public static final ObjectMapper MAPPER = new ObjectMapper();
    public static final ObjectReader MAP_READER = MAPPER.readerFor(Map.class);
    public static final ObjectWriter MAP_WRITER = MAPPER.writerFor(Map.class);
    static {
        // Unknown properties are skipped rather than failing the parse, so a payload with extra
        // fields still parses when read through this mapper.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Deprecated
    public static String toJSON(Object event) throws JsonProcessingException {
        return MAPPER.writeValueAsString(event);
    }

    /**
     * Writing and reading are symmetric: the stream holds the token's JSON, which is parsed back
     * as an AuthToken.
     */
    public static final Serializer<AuthToken> TOKEN_SERIALIZER = new Serializer<AuthToken>() {
        @Override
        public void serialize(AuthToken obj, OutputStream out) throws IOException {
            MAPPER.writeValue(out, obj);
        }

        @Override
        public AuthToken deserialize(InputStream in) throws IOException {
            return MAPPER.readValue(in, AuthToken.class);
        }
    };
}
