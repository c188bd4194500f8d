/*
 * Grants a client access to a named service over the binary admin channel. Once the service is
 * found, its access restrictions require a logged-in client, and user clients are checked against
 * each restriction. A random long becomes the service access token and is sent to the service with
 * sendNotifyServiceAccess. When that answers, the service is recorded on the client session and a
 * reply is built from the token, the returned parameters node and the container's process info.
 * The reply is serialized as UTF-8 JSON, and only AccessControlException failures go back to the
 * client.
 */
package com.dorsavia.soa.impl.ibus.srv.event;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.AccessRestriction;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.auth.user.UserPerms;
import com.dorsavia.soa.auth.user.impl.SPAccessRestriction;
import com.dorsavia.soa.impl.ServiceAccessInfo;
import com.dorsavia.soa.impl.ibus.ServiceAccessInfoImpl;
import com.dorsavia.soa.impl.ibus.srv.ClientAuthInfo;
import com.dorsavia.soa.impl.ibus.srv.SOABus;
import com.dorsavia.soa.impl.ibus.srv.SOASession;
import com.dorsavia.soa.impl.ibus.util.AbstractBinRequestHandler;
import com.dorsavia.util.RandomUtil;

import java.nio.charset.StandardCharsets;
import java.security.AccessControlException;
import java.util.Collection;

public class OnRequestServiceAccessBin extends AbstractBinRequestHandler<ServiceAccessInfo> { 
	private static final Log log = Logging.get(OnRequestServiceAccessBin.class);
	private final SOABus soa;
	
	public OnRequestServiceAccessBin(SOABus soa) {
		super(soa.getAdminBin());
		
		this.soa = soa;
	}
	
	@Override
	protected Promise<ServiceAccessInfo> handle(int rid, int peerId, byte[] buf, int off, int len) {
		SOASession client = soa.getSession(peerId);
		// A null result means the client has not logged in; it matters only for services with
		// restrictions.
		ClientAuthInfo auth = soa.checkAuthentication(client);
		int [] pos = {off};
		String type = BAIO.readWord(buf, pos);
		String name = BAIO.readWord(buf, pos);
		String protocol = BAIO.readWord(buf, pos);
		// skip two fields that are not used here
		BAIO.readWord(buf, pos);
		BAIO.readWord(buf, pos);
		
		ServiceInfo info = soa.getContext().getServiceInfo(type, name);
		if (info == null) {
			throw new RuntimeException("Unknown service " + type + ":" + name + " Probably lost connection with it");
		}
		Collection<AccessRestriction> access = info.getAccessRestrictions();
		// Services with a null or empty restriction list are open to any client, logged in or not.
		if (access != null && !access.isEmpty()) {
			if (auth == null) {
				throw new AccessControlException("Access denied. Please log in first. "
						+ "Service=" + type + "-" + name +
						". Client processId = " + client.getProcessId());
			}
			// Authenticated clients that are not users skip the per-restriction checks.
			if (auth.isUser()) {
				UserPerms perms = auth.getUserPerms(soa.getPermAPI());
				
				// Each restriction is cast to SPAccessRestriction, and its checkAccess judges the
				// user's perms.
				for (AccessRestriction acc : access) {
					((SPAccessRestriction)acc).checkAccess(perms);
				}
			}
		}
		// The token is created once, so the service and the client receive the same value.
		long serviceAccessToken = RandomUtil.getRandom().nextLong();
		return soa.sendNotifyServiceAccess(client, info, protocol, serviceAccessToken).thenApply(response -> {
			if (log.isDebugEnabled()) {
				log.debug("Got response to NotifyServiceAccess: " + response);
			}
	
			// The service is recorded on the session only after the service process has answered.
			client.addAccessedService(info.getType(), info.getName());
	
			Config reply = new ConfigImpl();
	
			// The token is stored as decimal text, so -42 becomes "-42".
			reply.set("token", Long.toString(serviceAccessToken));
			reply.addNode("parameters", response.getNode("parameters"));
			
			// The container session is the one registered under the service's own process id.
			SOASession container = soa.getSession(info.getProcessId());
			reply.addNode("processInfo", container.getProcessInfo().asConfig());
			return new ServiceAccessInfoImpl(reply);
		});
	}

	@Override
	protected byte[] serializeResponse(ServiceAccessInfo resp) {
		return resp.asConfig().toJSON().getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected boolean canSerializeException(Throwable t) {
		return t instanceof AccessControlException;
	}	
}
