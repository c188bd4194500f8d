/*
 * Writes an argument list as one JSON string joined by single spaces, the form that
 * ArgDeserializer splits back. An element that itself contains a space comes back as several
 * elements.
 */
package com.dorsavia.psrv.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.dorsavia.util.StringUtils;

import java.io.IOException;
import java.util.List;

public class ArgSerializer extends JsonSerializer<List<String>> {

  @Override
  public void serialize(
      List<String> strings, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
      throws IOException {
    jsonGenerator.writeString(StringUtils.join(" ", strings));
  }
}
