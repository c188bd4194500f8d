package com.dorsavia.fmk2.util.cfg.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base for Jackson deserializers. Every read helper advances the parser itself with nextToken, so
 * the token being read must not have been consumed yet.
 */
public abstract class AbstractJsonParser<T> extends StdDeserializer<T> {
    private static final Log log = Logging.get(AbstractJsonParser.class);

    public AbstractJsonParser(Class<?> vc) {
        super(vc);
    }

    /**
     * Reads the next JSON array, passing the parser to the callback for each
     * element. The START_ARRAY token must not be consumed yet.
     *
     * @param receiver callback that will be called for every element
     */
    protected void readArray(JsonParser jp, ThrowingConsumer<JsonParser> receiver) throws IOException {
        skipStartArray(jp);
        readArrayContents(jp, receiver);
    }

    /**
     * Reads the current JSON array contents up to END_ARRAY, passing the
     * parser to the callback for each element.
     *
     * @param receiver callback that will be called for every element
     */
    protected void readArrayContents(JsonParser jp, ThrowingConsumer<JsonParser> receiver) throws IOException {
        JsonToken tok = jp.nextToken();
        // Ends only on END_ARRAY. The receiver must leave the parser on the last token of its
        // element (for a nested object, its END_OBJECT). Otherwise the next nextToken lands inside
        // that element.
        while (tok != JsonToken.END_ARRAY) {
            receiver.accept(jp);
            tok = jp.nextToken();
        }
    }

    /**
     * Reads a single string value.
     */
    protected String readString(JsonParser jp) throws IOException {
        // A JSON null is accepted without a warning.
        skip(jp, JsonToken.VALUE_STRING, JsonToken.VALUE_NULL);
        return jp.getValueAsString();
    }

    /**
     * Reads a string array.
     */
    protected List<String> readStringArray(JsonParser jp) throws IOException {
        JsonToken start = skip(jp, JsonToken.START_ARRAY, JsonToken.VALUE_NULL);
        List<String> arr = new ArrayList<>();
        if (start == JsonToken.VALUE_NULL) {
            return arr;
        }
        readArrayContents(jp, j -> arr.add(jp.getValueAsString()));
        return arr;
    }

    /**
     * Reads a single int value.
     */
    protected int readInt(JsonParser jp) throws IOException {
        // A JSON null is accepted here as well, and the value is then read with getValueAsInt.
        skip(jp, JsonToken.VALUE_NUMBER_INT, JsonToken.VALUE_NULL);
        return jp.getValueAsInt();
    }

    /**
     * Reads a single boolean value.
     */
    protected boolean readBoolean(JsonParser jp) throws IOException {
        skip(jp, JsonToken.VALUE_FALSE, JsonToken.VALUE_TRUE);
        return jp.getValueAsBoolean();
    }

    /**
     * Skip the next token, including any of its children.
     */
    protected void skipNext(JsonParser jp) throws IOException {
        // A scalar is consumed by nextToken alone. For a container, skipChildren moves to the
        // matching end token, so the caller resumes after the whole value.
        switch (jp.nextToken()) {
            case START_ARRAY:
            case START_OBJECT:
                jp.skipChildren();
                break;
            default:
                break;
        }
    }

    protected JsonToken skipStartObject(JsonParser jp) throws IOException {
        return skip(jp, JsonToken.START_OBJECT);
    }

    protected JsonToken skipStartArray(JsonParser jp) throws IOException {
        return skip(jp, JsonToken.START_ARRAY);
    }

    /**
     * Reads the next token and verifies that it is the given token.
     *
     * @return the token that was read (for convenience: may be compared with
     * {@code VALUE_NULL}).
     */
    protected JsonToken skip(JsonParser jp, JsonToken token) throws IOException {
        JsonToken skip = jp.nextToken();
        // A mismatch is only logged, not thrown. The caller continues with whatever token was
        // actually read.
        if (skip != token) {
            log.warn("Expected %s but read %s", token, skip);
        }
        return skip;
    }

    /**
     * Reads the next token and verifies that it is any of {@code t1} and {@code t2}.
     *
     * @return the token that was read (for convenience: may be compared with
     * {@code VALUE_NULL}).
     */
    protected JsonToken skip(JsonParser jp, JsonToken t1, JsonToken t2) throws IOException {
        JsonToken skip = jp.nextToken();
        if (skip != t1 && skip != t2) {
            log.warn("Expected %s or %s but read %s", t1, t2, skip);
        }
        return skip;
    }
}
