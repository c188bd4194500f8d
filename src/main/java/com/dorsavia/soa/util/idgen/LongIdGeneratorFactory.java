/*
 * Obtains the id generator factory from an SOA context; the factory hands out generators per realm
 * and instance id.
 */
package com.dorsavia.soa.util.idgen;

import com.dorsavia.soa.API;
import com.dorsavia.soa.SOAContext;

public interface LongIdGeneratorFactory extends API<LongIdGeneratorFactory> {

	static LongIdGeneratorFactory get(SOAContext soa) {
		return soa.getOrAddAPI(LongIdGeneratorFactory.class, LongIdGeneratorFactoryImpl.class);
	}

	/**
	 * @param instanceId	must be between 1 and 1023 inclusive.
	 */
	LongIdGenerator getGenerator(String realm, int instanceId);

}
