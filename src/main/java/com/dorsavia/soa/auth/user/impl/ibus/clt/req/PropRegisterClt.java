/*
 * Sends a property request to the peer under PropRegisterId and reads the reply as a plain String
 * with the shared UAS JSON mapper.
 */
package com.dorsavia.soa.auth.user.impl.ibus.clt.req;

import com.dorsavia.soa.auth.user.impl.ibus.PropRequest;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASClient;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASCnxData;
import com.dorsavia.soa.impl.ibus.util.JsonClientPromise;

public class PropRegisterClt extends JsonClientPromise<UASCnxData, PropRequest, String> {
	
	public PropRegisterClt(UASClient clt) {
		super(clt, String.class, UASJsonHelper.getMapper());
	}

	@Override
	protected int getPeerId(UASCnxData cnx) {
		return cnx.PropRegisterId;
	}
}
