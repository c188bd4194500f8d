/*
 * Sends a string request to the peer found under getUsersId in the connection data and parses the
 * JSON reply into a collection of users.
 */
package com.dorsavia.soa.auth.user.impl.ibus.clt.req;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASClient;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASCnxData;
import com.dorsavia.soa.impl.UserImpl;
import com.dorsavia.soa.impl.ibus.util.JsonClientPromise;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GetUsersClt extends JsonClientPromise<UASCnxData, String, Collection<User>> {
	
	private static final Collection<UserImpl> EMPTY_USERS = Collections.emptyList();

	public GetUsersClt(UASClient clt) {
		// A Class literal cannot carry a generic type, so the raw class of an empty list is cast
		// and passed as the result type.
		super(clt, (Class) EMPTY_USERS.getClass(), UASJsonHelper.getMapper());
	}

	@Override
	protected Collection<User> deserialize(byte[] msg, int off, int len) throws IOException {
		// The TypeReference keeps the User element type, so the byte range from off for len is
		// read as a typed list.
		return mapper.readValue(msg, off, len, new TypeReference<List<User>>() {
		});
	}

	@Override
	protected int getPeerId(UASCnxData cnx) {
		return cnx.getUsersId;
	}
}
