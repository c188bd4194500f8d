/*
 * Sends a group operation request to the peer under miscGroupOperationId and reads the reply as a
 * GroupImpl, dropping meta data first when the connected server lacks meta-info support.
 */
package com.dorsavia.soa.auth.user.impl.ibus.clt.req;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.impl.GroupImpl;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.UserGroupRequest;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASClient;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASCnxData;
import com.dorsavia.soa.impl.ibus.util.JsonClientPromise;

public class GroupOperationClt extends JsonClientPromise<UASCnxData, UserGroupRequest, Group> {
	
	private final UASClient clt;

	public GroupOperationClt(UASClient clt) {
		super(clt, GroupImpl.class, UASJsonHelper.getMapper());
		this.clt = clt;
	}

	@Override
	protected byte[] serialize(UserGroupRequest req) throws JsonProcessingException {
		// When meta-info is unsupported, meta(null) is called on the caller's request before the
		// base serialiser runs. Otherwise the request is written as given.
		if (!clt.supportsMetaInfo()) {
			req.meta(null);
		}
		return super.serialize(req);
	}

	@Override
	protected int getPeerId(UASCnxData cnx) {
		return cnx.miscGroupOperationId;
	}
}
