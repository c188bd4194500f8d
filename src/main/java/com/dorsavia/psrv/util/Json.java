/*
 * Holds one shared ObjectMapper and helpers that read a flak Request body into an untyped Map or
 * List. The generic type parameters are unchecked, and the elements are Jackson's default
 * containers and scalars. createDefaultMapper builds a separate mapper that wraps each bean
 * property. When writing one field fails, that field is logged and skipped, and the bean's other
 * fields are still written.
 */
package com.dorsavia.psrv.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import flak.Request;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * wraps a {@link com.fasterxml.jackson.databind.ObjectMapper}
 */
public class Json
{
  static private final Log log = Logging.get(Json.class);

  public static final ObjectMapper MAP = new ObjectMapper();

  public static <T, V> Map<T, V> readMap(Request r) throws Exception
  {
    return MAP.readValue(r.getInputStream(), Map.class);
  }

  public static <T> List<T> readList(Request r) throws Exception
  {
    return MAP.readValue(r.getInputStream(), List.class);
  }

  public static List<Map<String, Object>> readListMap(Request request) throws Exception
  {
    return MAP.readValue(request.getInputStream(), List.class);
  }

  public static ObjectMapper createDefaultMapper()
  {
    return new ObjectMapper().registerModule(new SimpleModule().setSerializerModifier(
      new BeanSerializerModifier(){
        @Override
        public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc, List<BeanPropertyWriter> beanProperties)
        {
          // The copy constructor keeps the name, accessor and serializer of the original writer.
          // Only serializeAsField is overridden.
          return beanProperties.stream().map(bpw -> new BeanPropertyWriter(bpw){
            @Override
            public void serializeAsField(Object bean, JsonGenerator gen, SerializerProvider prov)
            {
              try{
                super.serializeAsField(bean, gen, prov);
              }catch(Exception e){
                // The exception is not rethrown, so serialization goes on with the bean's next
                // property.
                log.error(e, "Ignoring %s for field '%s' of %s instance", e.getClass().getName(), getName(), bean.getClass().getName());
              }
            }
          }).collect(Collectors.toList());
        }
      }
    ));
  }
}
