/*
 * Encodes a SUBSCRIBE2 request for a namespace, made of topic ids already known plus topic names
 * not yet resolved. The request buffer doubles until the whole encoding fits. The response carries
 * a namespace id and a list of topic ids, which are handed to the Callback. Instances come only
 * from get, because the constructor is private.
 */
package com.dorsavia.ibus.clt.reqs.sys;

import com.dorsavia.ibus.ClientNameSpace;
import com.dorsavia.ibus.clt.AbstractAsyncRequest;
import com.dorsavia.ibus.clt.tcp.Subscription;
import com.dorsavia.ibus.util.Buffer;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.util.List;

public class NameSpaceSubscribe extends AbstractAsyncRequest{

	private static final Log log = Logging.get(NameSpaceSubscribe.class);
	/**
	 * Receives the namespace id from the response and the topic ids in the order they were
	 * received.
	 */
	public interface Callback{
		public void onTopics(int nsId,int[]ids);
	}
	
	
	private final Callback cb;
	private final ClientNameSpace ns;
	
	
	
	
	private NameSpaceSubscribe(ClientNameSpace ns,byte[] req,int off,int len,Callback cb) {
		super(true,0,req,off,len);
		this.ns=ns;
		this.cb=cb;
	}

	public static final  NameSpaceSubscribe get(
			ClientNameSpace ns,
			List<Subscription> complete,
			List<Subscription> incomplete,
			Callback cb
	){
		
		final int nbComplete = complete.size();
		final int nbIncomplete = incomplete.size();
		// Size estimate: 128 bytes of header, 4 per known id and 128 per unknown name; 2 known and
		// 1 unknown topics give 264 bytes.
		byte[] buf = Buffer.getBuffer(128 + nbComplete*4 + nbIncomplete*128);
		if(log.isDebugEnabled())
			log.debug("Subscribing to %s known + %s unknown topics on namespace %s",nbComplete,nbIncomplete,ns);
		// Each attempt re-encodes from offset 0 and reads ns.getId() again, so a retry after a
		// resize writes a complete request.
		while(true){
			try{
				final int nsId = ns.getId();
				int x=0;
				// SUBSCRIBE2 request code
				x+= BAIO.write8(28,buf,x);
				x+=BAIO.writeInt(nsId,buf,x);
				// The prefix is sent only while the namespace has no id (-1); otherwise a null
				// string goes in its place.
				x+=BAIO.writeString(nsId == -1? ns.getPrefix():null,buf,x);
				x+=BAIO.writeInt(nbComplete, buf, x);
				x+=BAIO.writeInt(nbIncomplete, buf, x);
				for(int i=0;i<nbComplete;i++)
					x+=BAIO.writeInt(complete.get(i).getTopicId(), buf, x);
				for(int i=0;i<nbIncomplete;i++)
					x+=BAIO.writeString(incomplete.get(i).getTopic(), buf,x);
				return new NameSpaceSubscribe(ns,buf,0,x,cb); 
			}catch(IndexOutOfBoundsException e){
				if(log.isDebugEnabled())
					log.debug("Resizing request buffer to %d bytes",buf.length*2);
				buf = new byte[buf.length*2];
			}
			
		}
	}


	public void onResponse(byte []buf,int off,int len,boolean chained) throws Exception{
		if(log.isDebugEnabled())
			log.debug("Received response");
		final int pos[] = new int[]{off};
		final int nsId = BAIO.readInt(buf, pos);
		final int nbTopicId = BAIO.readInt(buf, pos);
		// The count is bounded by the bytes left divided by 4: with off 0 and len 20, pos is 8
		// after two ints, so at most 3 ids are allowed, and the array is checked before it is
		// allocated.
		if(nbTopicId < 0 || nbTopicId > (off + len - pos[0]) / 4)
			throw new IOException("Invalid topic count in response: " + nbTopicId);
		final int[] topicIds = new int[nbTopicId];
		for(int i=0;i<nbTopicId;i++){
			topicIds[i] = BAIO.readInt(buf,pos);
		}
		cb.onTopics(nsId,topicIds);
	}

	public String toString(){
		// Reads the id and prefix from ns at call time, so the text follows later changes to the
		// namespace id.
		return "NameSpaceSubscribe["+ns.getId() + ", "+ ns.getPrefix() +"]";
	}


}
