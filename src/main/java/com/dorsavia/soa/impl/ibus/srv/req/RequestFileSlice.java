/*
 * Asks a client's bus peer for a slice of a file using the binary request format. exec writes the
 * marker byte 66, the GET_FILE_SLICE code and the request's string map, sends it asynchronously
 * and returns a promise. onResponse decodes the reply map into a CfgFileSlice, and onError rejects
 * the promise.
 */
package com.dorsavia.soa.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.io.Serialization;
import com.dorsavia.soa.fileslice.FileSlice;
import com.dorsavia.soa.fileslice.GetFileSlice;
import com.dorsavia.soa.fileslice.impl.CfgFileSlice;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.link.BinReqs;
import com.dorsavia.soa.impl.ibus.link.req.AbstractLinkRequest;
import com.dorsavia.soa.impl.ibus.srv.SOASession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class RequestFileSlice extends AbstractLinkRequest
{
	private final PromiseImpl<FileSlice> promise;

	public RequestFileSlice(SOAContextImpl ctx, int peerId, byte[] data, PromiseImpl<FileSlice> promise)
	{
		super(ctx, peerId, data);
		this.promise = promise;
	}

	@Override
	public void onResponse(byte[] msg, int off, int len, boolean chained) throws IOException
	{
		// The reply is a serialized map in the same encoding as the request, wrapped as a Config.
		Config rep = Configs.fromMap(Serialization.toObject(Serialization.MAP_SERIALIZER, msg, off, len));
		promise.resolve(new CfgFileSlice(rep));
	}


	@Override
	public void onError(Exception error)
	{
		promise.reject(error);
	}

	public static Promise<FileSlice> exec(
			SOAContextImpl ctx, LocalClient admin, SOASession clt, GetFileSlice req)
			throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		// The header is the marker byte followed by the request code, the same as in the binary
		// access notification.
		out.write(66);
		out.write(BinReqs.GET_FILE_SLICE);
		Serialization.MAP_SERIALIZER.serialize(req.toStringMap(), out);


		// The promise is bound into the request before sending, so a reply handled after
		// sendAsyncRequest already has somewhere to resolve.
		PromiseImpl<FileSlice> promise = new PromiseImpl<>();
		RequestFileSlice msg = new RequestFileSlice(ctx, clt.getBusID(), out.toByteArray(), promise);

		admin.sendAsyncRequest(msg);
		return promise;
	}
}
