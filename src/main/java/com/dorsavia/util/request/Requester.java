package com.dorsavia.util.request;

/**
 * lookup runs under the manager's lock for each dispatched message until some manager keeps it.
 * waitMore is consulted only by synchronous waits when the timeout expires.
 */
public interface Requester <Reply> {

		/**
		 * Examines the response and marks it as kept, ignored or last if it
		 * belongs to the request being handled.
		 * @param resp the response candidate
		 */
		public void lookup(Response<Reply> resp);
		
		/**
		 * Tells whether this manager may expect to receive more responses which
		 * should belong to the request being handled. This is the case when the
		 * request execution can take long time, and the original timeout set up
		 * by the user may potentially be unsufficient. E.g. the downloading agent
		 * sends a request to the server to download hundreds of thousands of records.
		 * @return if this method returns true, the timeout is set up <i>for each</i>
		 * response received from the target, until the last one is received.
		 */
		public boolean waitMore();
		

}
