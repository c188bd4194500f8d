/*
 * Builds a GET_TOPICS request from up to nbTopics non-null topic names and turns the response into
 * nbTopics ints for the subclass's onTopics. The request bytes are made by the static createReq,
 * because they must exist before the super constructor runs. The response is read by the requested
 * count nbTopics, not by how many names were actually written.
 */
package com.dorsavia.ibus.clt.reqs.sys;

import com.dorsavia.ibus.clt.AbstractAsyncRequest;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class GetTopics extends AbstractAsyncRequest{

	private static final Log log = Logging.get(GetTopics.class);
	private final int  nbTopics;
	public GetTopics(String[] topics,int nbTopics) {
		super(createReq(topics,nbTopics));
		this.nbTopics = nbTopics;
	}
	
	private static byte []createReq(String[] topics,int nbTopics){
		try{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// GET_TOPICS request code
			bout.write(15);
			IO.writeInt(bout, nbTopics);
			int count =0;
			// Null entries are skipped, and the loop stops after nbTopics names: topics {"a",
			// null, "b", "c"} with nbTopics 2 writes "a" and "b".
			for(int i=0;i<topics.length && count < nbTopics;i++){
				if(topics[i] != null){
					count++;
					IO.writeString(bout, topics[i]);
				}
			}
			return bout.toByteArray();
		}catch(IOException ex){
			// The IO helpers declare IOException, so it is rethrown unchecked to let createReq be
			// used inside the super(...) call.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void onResponse(byte[] msg, int off, int len, boolean chained)
	throws Exception {
		
		if(log.isDebugEnabled())
			log.debug("Received GET_TOPICS response (%d topics)",nbTopics);
		
		// One-element array used as the read cursor; BAIO.readInt is handed the same array on each
		// pass so successive ints are read in sequence.
		final int pos[] = new int[]{off};
		// One int per requested topic, in the order the names were sent.
		final int topics[] = new int[nbTopics];
		for(int i=0;i<topics.length;i++)
			topics[i] = BAIO.readInt(msg, pos);
		onTopics(topics);
	}

	protected abstract void onTopics(int topics[]);

}
