/*
 * Builds one shared Jackson ObjectMapper for the resource model. The ResourceEvent, ResourceInfo
 * and PublishStatus interfaces are bound to their Impl classes so JSON can be read into them.
 * Unknown JSON properties are ignored, and null fields are left out of the output.
 */
package com.dorsavia.soa.resfind.impl.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.dorsavia.soa.resfind.PublishStatus;
import com.dorsavia.soa.resfind.ResourceEvent;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.impl.PublishStatusImpl;
import com.dorsavia.soa.resfind.impl.ResourceEventImpl;
import com.dorsavia.soa.resfind.impl.ResourceInfoImpl;

public class RFJsonHelper {

	/**
	 * Created once when the class is initialized; every getMapper call returns this same object.
	 */
	private static final ObjectMapper INSTANCE = createMapper();

	public static ObjectMapper getMapper() {
		return INSTANCE;
	}

	private static ObjectMapper createMapper() {
		ObjectMapper mapper = new ObjectMapper();

		// configure jackson serializer for resource model
		SimpleModule module = new SimpleModule();
		module.addAbstractTypeMapping(ResourceEvent.class, ResourceEventImpl.class);
		module.addAbstractTypeMapping(ResourceInfo.class, ResourceInfoImpl.class);

		// provide abstract mapping for PublishStatus
		module.addAbstractTypeMapping(PublishStatus.class, PublishStatusImpl.class);

		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		mapper.registerModule(module);
		return mapper;
	}
}
