/*
 * Reads a JSON string as an argument list by splitting on single spaces. For example, "-a  -b"
 * gives ["-a", "", "-b"], because each extra space yields an empty element. The returned list is
 * fixed-size.
 */
package com.dorsavia.psrv.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ArgDeserializer extends JsonDeserializer<List<String>> {
  @Override
  public List<String> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
    String s = p.getValueAsString();
    return Arrays.asList(s.split(" "));
  }
}
