/*
 * Sends a string request to the peer found under getGroupsId in the connection data and parses the
 * JSON reply into a collection of groups.
 */
package com.dorsavia.soa.auth.user.impl.ibus.clt.req;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.impl.GroupImpl;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASClient;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASCnxData;
import com.dorsavia.soa.impl.ibus.util.JsonClientPromise;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class GetGroupsClt extends JsonClientPromise<UASCnxData, String, Collection<Group>> {
    private static final Collection<GroupImpl> EMPTY_GROUPS = Collections.emptyList();

    public GetGroupsClt(UASClient clt) {
        // A Class literal cannot carry a generic type, so the raw class of an empty list is cast
        // and passed as the result type.
        super(clt, (Class) EMPTY_GROUPS.getClass(), UASJsonHelper.getMapper());
    }

    @Override
    protected Collection<Group> deserialize(byte[] msg, int off, int len) throws IOException {
        // The TypeReference keeps the Group element type that a Class token loses, so only the
        // bytes from off for len are read as a list.
        return mapper.readValue(msg, off, len, new TypeReference<List<Group>>() {
        });
    }

    @Override
    protected int getPeerId(UASCnxData cnx) {
        return cnx.getGroupsId;
    }
}
