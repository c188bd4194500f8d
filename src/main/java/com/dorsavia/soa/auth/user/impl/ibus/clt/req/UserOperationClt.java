/*
 * Sends user operations to the peer under miscUserOperationId and reads the reply as a UserImpl.
 * Meta data is dropped for servers without meta-info support. For password checks and updates
 * against a server reporting protocol version -1, a flat map is sent in place of the request.
 */
package com.dorsavia.soa.auth.user.impl.ibus.clt.req;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.UserGroupRequest;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASClient;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASCnxData;
import com.dorsavia.soa.impl.UserImpl;
import com.dorsavia.soa.impl.ibus.util.JsonClientPromise;

import java.util.HashMap;
import java.util.Map;

public class UserOperationClt extends JsonClientPromise<UASCnxData, UserGroupRequest, User> {

	private final UASClient clt;

	public UserOperationClt(UASClient clt) {
		super(clt, UserImpl.class, UASJsonHelper.getMapper());
		this.clt = clt;
	}

	@Override
	protected byte[] serialize(UserGroupRequest req) throws JsonProcessingException {
		if (!clt.supportsMetaInfo()) {
			req.meta(null);
		}

		if ("checkPassword".equals(req.operation)
				|| "updatePassword".equals(req.operation)) {
			int version = clt.getServerProtocolVersion();
			// servers with an unknown protocol version expect the flat legacy password format
			if (version == -1) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("operation", req.operation);
				map.put("name", req.user.getLogin());
				map.put("password", req.user.getPassword());
				map.put("oldPassword", req.oldPassword);
				return mapper.writeValueAsBytes(map);
			}
		}

		return super.serialize(req);
	}

	@Override
	protected int getPeerId(UASCnxData cnx) {
		return cnx.miscUserOperationId;
	}
}
