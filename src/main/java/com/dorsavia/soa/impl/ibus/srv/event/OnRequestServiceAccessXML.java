/*
 * XML counterpart of the binary service access request. It takes type, name and protocol from the
 * request entries and runs the same lookup and restriction checks. It then passes the future and a
 * fresh random token to sendNotifyServiceAccess. An unknown service or a denied access throws from
 * execute rather than completing the future.
 */
package com.dorsavia.soa.impl.ibus.srv.event;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.AccessRestriction;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.auth.user.UserPerms;
import com.dorsavia.soa.auth.user.impl.SPAccessRestriction;
import com.dorsavia.soa.impl.ibus.srv.ClientAuthInfo;
import com.dorsavia.soa.impl.ibus.srv.SOABus;
import com.dorsavia.soa.impl.ibus.srv.SOASession;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;
import com.dorsavia.util.RandomUtil;

import java.security.AccessControlException;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

public class OnRequestServiceAccessXML implements XMLRequest
{
	private final SOABus soa;
	
	public OnRequestServiceAccessXML(SOABus soa)
	{
		this.soa = soa;
	}

	@Override
	public void execute(int peerId, Config req, CompletableFuture<String> future)
	{
		SOASession client = soa.getSession(peerId);
		ClientAuthInfo auth = soa.checkAuthentication(client);
		
		String type = req.getString("type");
		String name = req.getString("name");
		String protocol = req.getString("protocol");
		ServiceInfo info = soa.getContext().getServiceInfo(type, name);
		if (info == null) {
			throw new RuntimeException("Unknown service " + type + ":" + name + " Probably lost connection with it");
		}
		Collection<AccessRestriction> access = info.getAccessRestrictions();
		// A null or empty restriction list lets any client through, authenticated or not.
		if (access != null && !access.isEmpty()) {
			if (auth == null) {
				throw new AccessControlException("Access denied. Please log in first. "
						+ "Service=" + type + "-" + name +
						". Client processId = " + client.getProcessId());
			}
			// Only user authentications are checked against each SPAccessRestriction; other
			// authenticated clients pass.
			if (auth.isUser()) {
				UserPerms perms = auth.getUserPerms(soa.getPermAPI());
				
				for (AccessRestriction acc : access) {
					((SPAccessRestriction)acc).checkAccess(perms);
				}
			}
		}
		
		soa.sendNotifyServiceAccess(future, client, info, protocol,
				RandomUtil.getRandom().nextLong());
	}
}
