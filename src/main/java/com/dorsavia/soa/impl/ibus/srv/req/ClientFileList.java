/*
 * Asks a client's bus peer for a list of file names and delivers the answer through a promise.
 * exec builds the request with the session's bus ID, passes it to the admin client and returns the
 * same promise that onResponse resolves with the JSON-decoded list or onError rejects.
 */
package com.dorsavia.soa.impl.ibus.srv.req;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.ibus.clt.AbstractAsyncRequest;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.soa.impl.ibus.srv.SOASession;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

import java.nio.charset.Charset;
import java.util.List;

public class ClientFileList extends AbstractAsyncRequest
{
	private final PromiseImpl<List<String>> result;

	public ClientFileList(int peerId, PromiseImpl<List<String>> result)
	{
		// The body is a fixed XML element in UTF-8 and carries no parameters.
		super(peerId, "<ClientFileList/>".getBytes(Charset.forName("UTF-8")));
		this.result = result;
	}

	@Override
	public void onResponse(byte[] msg, int off, int len, boolean chained) throws Exception
	{
		result.resolve(JsonUtils.MAPPER.readValue(msg, off, len, new TypeReference<List<String>>()
		{
		}));
	}

	@Override
	public void onError(Exception error) throws Exception
	{
		result.reject(error);
	}

	public static Promise<List<String>> exec(LocalClient admin, SOASession s)
	{
		PromiseImpl<List<String>> result = new PromiseImpl<>();
		admin.sendAsyncRequest(new ClientFileList(s.getBusID(), result));
		return result;
	}

}
