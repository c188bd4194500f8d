package com.dorsavia.atx;

import org.xml.sax.InputSource;

/**
 * Reads ATX input from a uri, an InputSource or in-memory lines. Implementations report what they
 * read as events.
 */
public interface ATXReader {

    /**
     * Reads an ATX file given a uri.
     *
     * @param uri
     */
    void parse(String uri) throws Exception;

    /**
     * Parses an ATX file given an input source.
     *
     * @param source
     */
    void parse(InputSource source) throws Exception;

    /**
     * Parses an ATX document given its lines.
     *
     * @param source
     */
    void parse(String... source) throws Exception;
}
