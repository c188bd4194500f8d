/*
 * Connection data for one client connection, created in UASClient.connect. At construction it asks
 * the factory for the numeric server id of seven of the UASConst REQ_* request names and keeps
 * each in a final field, so each lookup runs once per connection. REQ_LICENSE is not looked up
 * here.
 */
package com.dorsavia.soa.auth.user.impl.ibus.clt;

import static com.dorsavia.soa.auth.user.impl.ibus.UASConst.*;

import com.dorsavia.soa.impl.ibus.util.AbstractConnectionData;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;

public class UASCnxData extends AbstractConnectionData {

    public final int miscUserOperationId;
    public final int getUsersId;
    public final int getGroupsId;
    public final int subscribeGroupsId;
    public final int miscGroupOperationId;
    public final int permRegisterId;
    public final int PropRegisterId;

    public UASCnxData(AbstractIbusServiceFactory factory) {
        super(factory);
        miscUserOperationId = factory.getServerId(REQ_MISC_USER);
        getUsersId = factory.getServerId(REQ_GET_USERS);
        getGroupsId = factory.getServerId(REQ_GET_GROUPS);
        subscribeGroupsId = factory.getServerId(REQ_SUBSCRIBE_GROUPS);
        miscGroupOperationId = factory.getServerId(REQ_MISC_GROUP);
        permRegisterId = factory.getServerId(REQ_PERM_REGISTER);
        PropRegisterId = factory.getServerId(REQ_PROP_REGISTER);
    }
}
