/*
 * Tells the process hosting a service, in binary form, that a client wants to access it, and
 * yields the host's JSON reply as a Config through the base class's promise handling. The
 * constructor encodes the request with toBytes and addresses it to the container's bus ID. getBus
 * sends it through the SOA bus's binary admin client.
 */
package com.dorsavia.soa.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.io.ByteArrayOutputStream3;
import com.dorsavia.io.IO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ibus.link.BinReqs;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.link.event.NotifyServiceAccessMessage;
import com.dorsavia.soa.impl.ibus.link.req.AbstractPromiseRequest;
import com.dorsavia.soa.impl.ibus.srv.ClientAuthInfo;
import com.dorsavia.soa.impl.ibus.srv.SOABus;
import com.dorsavia.soa.impl.ibus.srv.SOASession;
import com.dorsavia.soa.impl.ibus.srv.ServerIbusLink;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class NotifyServiceAccessBin extends AbstractPromiseRequest<Config>
{
	private final static Log log = Logging.get(NotifyServiceAccessBin.class);
	private final SOASession client;
	private final NotifyServiceAccessMessage req;

	public NotifyServiceAccessBin(SOABus soaBus, SOASession client, SOASession container, NotifyServiceAccessMessage req)
	{
		super(soaBus.getContext(), container.getBusID(), toBytes(soaBus, client, req));
		this.client = client;
		this.req = req;
		if (log.isDebugEnabled())
			log.debug("Client %s wants to access service %s in process %s", client.getBusID(), req.type + "-" + req.name, container.getProcessId());
	}

	@Override
	protected IBusClient getBus(IbusLink link)
	{
		// This cast assumes the link is a ServerIbusLink; any other link type fails with
		// ClassCastException.
		return ((ServerIbusLink) link).getSoaBus().getAdminBin();
	}

	public static byte[] toBytes(SOABus soaBus, SOASession client, NotifyServiceAccessMessage req)
	{
		try
		{
			ByteArrayOutputStream3 out = new ByteArrayOutputStream3(1024);
			// The frame starts with the marker byte 66 and then the request code, the same header
			// that RequestFileSlice writes.
			out.write(66);
			out.write(BinReqs.NOTIFY_SERVICE_ACCESS);
			// The receiver must read the fields in this order: type, name, protocol, session
			// token, service access token, client process ID, then the user JSON.
			IO.writeWord(out, req.type);
			IO.writeWord(out, req.name);
			IO.writeWord(out, req.protocol);
			IO.writeLong(out, req.sessionToken);
			IO.writeLong(out, req.serviceAccessToken);
			IO.writeWord(out, req.clientProcessId);
			IO.writeString(out,serializeUser(soaBus, client));
			return out.toByteArray();
		} catch (IOException e)
		{
			// ExceptUtils.rethrow lets toBytes declare no checked exception, so it can run inside
			// the constructor's super(...) call.
			throw ExceptUtils.rethrow(e);
		}
	}

	private static String serializeUser(SOABus soaBus, SOASession client)
	{
		ClientAuthInfo auth = client.getAuthInfo();
		// Only user identities are serialized; with no auth info or a non-user identity, null is
		// returned and written as the last field.
		if (auth != null && auth.isUser())
		{
			try
			{
				return JsonUtils.MAPPER.writeValueAsString(auth.getUser(soaBus.getPermAPI()));
			} catch (Exception e)
			{
				throw ExceptUtils.rethrow(e);
			}
		}
		return null;
	}

	@Override
	protected Config readValue(byte[] msg, int off, int len) throws Exception
	{
		// The reply is parsed as JSON, and any unknown entries are kept.
		return Configs.parseJson(null, new ByteArrayInputStream(msg, off, len), JsonConfigParser.UnknownEntryBehaviour.INCLUDE, false);
	}

	@Override
	public String toString()
	{
		return getClass() + "-" + req.type + "-" + req.name + " from " + client;
	}
}
