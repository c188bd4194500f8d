/*
 * Sends a permission request and reads a plain String reply, taking the peer id from
 * permRegisterId in the connection data.
 */
package com.dorsavia.soa.auth.user.impl.ibus.clt.req;

import com.dorsavia.soa.auth.user.impl.ibus.PermRequest;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASClient;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASCnxData;
import com.dorsavia.soa.impl.ibus.util.JsonClientPromise;

public class PermRemoveClt extends JsonClientPromise<UASCnxData, PermRequest, String> {
	
	public PermRemoveClt(UASClient clt) {
		super(clt, String.class, UASJsonHelper.getMapper());
	}

	@Override
	protected int getPeerId(UASCnxData cnx) {
		return cnx.permRegisterId;
	}
}
