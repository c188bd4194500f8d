/*
 * Sends the same GET_TOPICS request code as GetTopics, but each name is the given prefix joined to
 * a subscription's topic. The response is read as one int per subscription, so topics[i] belongs
 * to subs.get(i). The count comes from the stored subs list both when building the request and
 * when reading the response.
 */
package com.dorsavia.ibus.clt.reqs.sys;

import com.dorsavia.ibus.clt.AbstractAsyncRequest;
import com.dorsavia.ibus.clt.tcp.Subscription;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public abstract class GetTopics2 extends AbstractAsyncRequest{

	private static final Log log = Logging.get(GetTopics2.class);
	private final List<Subscription> subs;
	public GetTopics2(String prefix,List<Subscription> subs) {
		super(createReq(prefix,subs));
		this.subs = subs;
	}
	
	private static byte []createReq(String prefix,List<Subscription> subs){
		try{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// GET_TOPICS request code
			bout.write(15);
			IO.writeInt(bout, subs.size());
			for(Subscription sub:subs)
				IO.writeString(bout,prefix + sub.getTopic());
			return bout.toByteArray();
		}catch(IOException ex){
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void onResponse(byte[] msg, int off, int len, boolean chained) throws Exception {
		
		if(log.isDebugEnabled())
			log.debug("Received GET_TOPICS response (%d topics)",subs.size());
		
		final int[] pos = new int[]{off};
		// Sized from subs.size() when the response arrives, so index i matches the i-th
		// subscription in list order.
		final int topics[] = new int[subs.size()];
		for(int i=0;i<topics.length;i++)
			topics[i] = BAIO.readInt(msg, pos);
		onTopics(topics);
	}

	protected abstract void onTopics(int topics[]);

}
