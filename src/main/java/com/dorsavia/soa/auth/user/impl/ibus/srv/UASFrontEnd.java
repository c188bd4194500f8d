/*
 * Front end of the user authentication service. It advertises protocol version 2 and meta-info
 * support, builds one request handler per operation when initialised, and creates UASClientSession
 * contexts for connecting clients.
 */
package com.dorsavia.soa.auth.user.impl.ibus.srv;

import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASClientFactory;
import com.dorsavia.soa.auth.user.impl.ibus.srv.req.GetGroupsSrv;
import com.dorsavia.soa.auth.user.impl.ibus.srv.req.GetUsersSrv;
import com.dorsavia.soa.auth.user.impl.ibus.srv.req.GroupOperationSrv;
import com.dorsavia.soa.auth.user.impl.ibus.srv.req.GroupSubscribeHandler;
import com.dorsavia.soa.auth.user.impl.ibus.srv.req.PermRegisterSrv;
import com.dorsavia.soa.auth.user.impl.ibus.srv.req.PropRegisterSrv;
import com.dorsavia.soa.auth.user.impl.ibus.srv.req.UserOperationSrv;
import com.dorsavia.soa.impl.proto.ibus.IbusFrontEnd;
import com.dorsavia.soa.impl.proto.ibus.IbusGateway;

public class UASFrontEnd extends IbusFrontEnd<UserAuthService> {

	public final PermAPI api;

	public UASFrontEnd(UserAuthService service) {
		super(service, UASClientFactory.class);
		// PermAPI is looked up once from the service's context and kept for the group load in
		// init.
		this.api = PermAPI.get(service.getContext());
		setProtocolVersion(2);
		params.set("support.MetaInfo", "true");
	}

	@Override
	protected void init(SOAContext ctx, IbusGateway gw) {
		// None of the handlers is stored, so whatever ties each one to this front end happens in
		// its constructor. Groups are loaded after PermRegisterSrv is built and before
		// PropRegisterSrv.
		new UserOperationSrv(this, service);
		new GetUsersSrv(this, service);
		new GetGroupsSrv(this, service);
		new GroupSubscribeHandler(this);
		new GroupOperationSrv(this, service);
		new PermRegisterSrv(this, service);
		api.loadAllGroups();
		new PropRegisterSrv(this, service);
	}
	
	@Override
	public UASClientSession createSessionContext(int clientProcessId, int localServiceId) {
		return new UASClientSession(bus, clientProcessId, localServiceId);
	}
	
	@Override
	public UASClientSession getSessionContext(int localServiceId) {
		// The cast holds while contexts come from createSessionContext. Any other context type
		// would throw ClassCastException.
		return (UASClientSession) super.getSessionContext(localServiceId);
	}
}
