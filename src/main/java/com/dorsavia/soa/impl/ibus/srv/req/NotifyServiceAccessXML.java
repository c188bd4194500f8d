/*
 * Asks the process hosting a service, in XML form, to accept a client's access, and turns its
 * answer into a ServiceAccessInfo XML string for the callback. exec builds the request and sends
 * it through the given admin client without blocking. On a reply, onResponse records the service
 * on the client session and completes the callback. On failure, onError completes it
 * exceptionally, and the session is left unchanged.
 */
package com.dorsavia.soa.impl.ibus.srv.req;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.impl.ibus.link.req.AbstractLinkRequest;
import com.dorsavia.soa.impl.ibus.srv.ClientAuthInfo;
import com.dorsavia.soa.impl.ibus.srv.SOABus;
import com.dorsavia.soa.impl.ibus.srv.SOASession;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public class NotifyServiceAccessXML extends AbstractLinkRequest
{
	private static final Log log = Logging.get(NotifyServiceAccessXML.class);

	private final SOASession container;

	private final CompletableFuture<String> callback;
	private final SOASession client;
	private final ServiceInfo info;
	private final long serviceAccessToken;

	/**
	 * Private, so exec is the only way to create and send one.
	 */
	private NotifyServiceAccessXML(SOABus soa, SOASession container, CompletableFuture<String> callback,
								   SOASession client, ServiceInfo info, String protocol, long serviceAccessToken)
	{
		super(soa.getContext(), container.getBusID(), createRequest(soa, client, info, protocol, serviceAccessToken));
		this.container = container;
		this.callback = callback;
		this.client = client;
		this.info = info;
		this.serviceAccessToken = serviceAccessToken;
		if (log.isDebugEnabled())
		{
			log.debug("Client %s wants to access service %s in process %s", client.getBusID(), info, info.getProcessId());
		}
	}

	@Override
	public String toString()
	{
		return getClass() + "-" + info + " from " + client;
	}

	public static void exec(SOABus soa, IBusClient admin, CompletableFuture<String> callback, SOASession client, SOASession containerSession, ServiceInfo serviceInfo, String protocol, long serviceAccessToken)
	{
		admin.sendAsyncRequest(new NotifyServiceAccessXML(soa, containerSession, callback, client, serviceInfo, protocol, serviceAccessToken));
	}

	@Override
	public void onResponse(byte[] msg, int off, int len, boolean chained)
	{
		Config response = Configs.parseXml(msg, off, len);
		if (log.isDebugEnabled())
		{
			log.debug(response);
		}
		// The access is recorded only after the host has replied, so a failed notification never
		// marks the service as accessed.
		client.addAccessedService(info.getType(), info.getName());
		Config rep = new ConfigImpl();
		// The reply repeats the token the request carried, written as decimal text: 42 becomes
		// "42".
		rep.set("token", Long.toString(serviceAccessToken));
		// Only the host's parameters node is copied. The rest of the host's reply is logged at
		// debug level and then dropped.
		rep.addNode("parameters", response.getNode("parameters"));
		// processInfo comes from the container session and tells the caller which process runs the
		// service.
		rep.addNode("processInfo", container.getProcessInfo().asConfig());
		callback.complete(rep.toXML("ServiceAccessInfo"));
	}

	@Override
	public void onError(Exception error)
	{
		callback.completeExceptionally(error);
	}

	private static byte[] createRequest(SOABus soa, SOASession client, ServiceInfo info, String protocol, long serviceAccessToken)
	{
		Config req = new ConfigImpl();
		ClientAuthInfo auth = client.getAuthInfo();
		if (auth != null && auth.isUser())
		{
			try
			{
				// The user is sent as a JSON string value, and only for user identities; otherwise
				// the entry is left out.
				req.set("user", JsonUtils.MAPPER.writeValueAsString(auth.getUser(soa.getPermAPI())));
			} catch (JsonProcessingException e)
			{
				throw ExceptUtils.rethrow(e);
			}
		}
		req.set("token", Long.toString(serviceAccessToken));
		// Both tokens travel as decimal strings, as do all the other values in this Config.
		req.set("sessionToken", Long.toString(client.getSessionToken()));
		req.set("clientProcessId", client.getProcessId());
		req.set("type", info.getType());
		req.set("name", info.getName());
		req.set("protocol", protocol);
		return req.toXML("NotifyServiceAccess").getBytes(StandardCharsets.UTF_8);
	}
}
