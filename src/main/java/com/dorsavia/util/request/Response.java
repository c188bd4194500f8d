package com.dorsavia.util.request;

/**
 * Holds a received message together with the flags telling whether it has been
 * taken by some {@code Requester} and whether the request is done.
 * Flags are assigned by the {@link Requester}.
 */
public class Response <Reply> {
	
	/**
	 * Whether the response is taken by the requester.
	 */
	boolean kept;

	/**
	 * Whether the received message is the last one.
	 */
	boolean last;
	
	/**
	 * Whether the response is regarded as a {@code kept} response,
	 * but still it should <i>not</i> be added to the list of {@code responses}. 
	 */
	boolean ignored;
	
	public Reply message;
	
	/**
	 * Constructor
	 * @param message received message
	 */
	public Response(Reply message) {
		this.message = message;
	}
	
	/**
	 * Signal the response is good and will be kept.
	 */
	public void keep(){
		kept = true;
	}
	
	/**
	 * Signal the response received is kept, but should not be passed to
	 * {@link AsyncCallback#onResponse(List)} method.
	 */
	public void ignore(){
		// Ignoring implies keeping, so the message is consumed by this request without being
		// stored.
		kept = true;
		ignored = true;
	}
	
	/**
	 * Signal that no more responses should be expected.
	 */
	public void hangup(){
		// hangup alone has no effect, because the manager checks last only for kept responses.
		// Call keep or ignore as well.
		last = true;
	}
}
