/*
 * Builds a Jackson mapper that reads the abstract ProcessRun type as ProcessRunImpl, so JSON
 * declared as ProcessRun can be deserialized; each call returns a new mapper.
 */
package com.dorsavia.soa.impl.ibus.srv;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dorsavia.soa.impl.ProcessRunImpl;
import com.dorsavia.soa.spi.ProcessRun;

public class SOASrvMapper {

  public static ObjectMapper createMapper() {
    ObjectMapper mapper = new ObjectMapper();

    //create a module to serialize SPI abstract classes
    SimpleModule spiMappingModule = new SimpleModule();
      spiMappingModule.addAbstractTypeMapping(ProcessRun.class, ProcessRunImpl.class);
    mapper.registerModule(spiMappingModule);
    return mapper;
  }
}
