package com.dorsavia.util.request;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This class wraps common operations with communication API.
 *
 * Concept: each incoming message is offered to
 * the provider using {@link #dispatch(Object)}. If the provider sees that it is a response
 * to the request it has sent, the provider handles the result. Otherwise it might be
 * handled by another module, or it can be a regular incoming message.
 *
 * <p>This class provides the following methods for sending request:
 * <ol>
 * <li>Single-result synchronous method of sending request:
 * {@link #sendRequest(Object, Requester) sendRequest(Request, Requester)}<br>
 *  - in this case the default timeout is used, and
 * {@link #sendRequest(Object, long, Requester) sendRequest(Request, long, Requester)} - if the timeout is specified
 *  particularly for the request.
 *  <p>These methods expect after sending request that a single
 * {@link Response#last final} response is received. If this does not occur
 * (e.g. a timeout expired), the corresponding exception is thrown.
 *  <li>Multi-result synchronous method of send request:
 * in this case the caller should provide {@code Requester}, and define the rules:
 * when the request is handled completely and does not expect for more responses.
 * <li>Asynchronous multi-result method of sending request: this is the same as the previous one
 * but the responses are handled in another thread context (as {@link AsyncCallback#onResponse(List)})
 * or after timeout.
 * </ol>
 *
 * <p>How a single-result synchronous request is handled:
 * <ol>
 * <li>new {@link RequestManager} is created and added to the {@link #requesters} collection.
 * <li>the request is sent using {@link #sendMessage(Object, Object)} and the original thread is
 * suspended.
 * <li>the received message is passed to
 * each active {@code Requester} via calling {@link Requester#lookup(Response)}; as soon as
 * some {@code Requester} sets {@link Response#kept} flag to {@code true}, the receiving process
 * stops.
 * <li>the {@code Requester} marks the last response by calling {@link Response#hangup()},
 * which sets {@link Response#last} flag to {@code true}.
 * <li>the {@code Requester} is unregistered after {@link #dispatch(Object)} is called on the
 * last response message of the request.
 * </ol>
 *
 *<p>Synchronization: a response can be received before the request is completely sent.
 *This raises a need for explicit synchronization on manager object after
 *it is pushed in {@link #requesters}, and before the {@code sendMessage} method is called.
 *
 *<p>How an asynchronous request is handled: essentially, the same.
 *
 * @param <Request> the root class of all possible request objects, which
 * will be sent to the {@code Destination}
 * @param <Reply> the root class of all possible reply objects
 * @param <Destination> the class defining the destination of the request.
 */
public abstract class RequestProvider <Request, Reply, Destination> {
	
	private static final Log log = Logging.get(RequestProvider.class);

	/**
	 * The list of currently running request managers.
	 */
	protected final List<RequestManager<Reply>> requesters = Collections.synchronizedList(new LinkedList<RequestManager<Reply>>());
	
	/**
	 * The default request timeout.
	 */
	protected long defaultTimeout = 30000;   

	/**
	 * The default timeout stays at 30000 ms (30 s).
	 */
	public RequestProvider() {
	}
	
	/**
	 * The timeout is in milliseconds and is read each time a request is sent.
	 */
	public RequestProvider(long defaultTimeout) {
		this.defaultTimeout = defaultTimeout;
	}
	/**
	 * Low-level method for sending a message. Either this method or
	 * {@link #sendMessage(Object, Object)} should be redefined.
	 * @param msg message to be sent to the executor
	 */
	protected void sendMessage(Request msg){
		// Subclasses must override this or the two-argument variant, or every send ends here with
		// an exception.
		throw new IllegalStateException("Either sendMessage(Request) or sendMessage(Destination,Request) should be redefined");
	}
	
	/**
	 * Low-level method for sending message to a destination object. By default the destination
	 * is ignored and {@link #sendMessage(Object)} is called.
	 * @param dest destination of the message
	 * @param msg the message
	 */
	protected void sendMessage(Destination dest, Request msg) throws Exception {
		// The destination is dropped here, which is why the destination-less overloads can pass
		// null.
		sendMessage(msg);
	}

	/**
	 * Sends the request message with default timeout and waits for the single response.
	 * @param req the request to be sent
	 * @param client the {@link Requester} container for the request.
	 * @return reply to the request. If there are multiple replies, the first one returned by manager
	 * is returned.
	 */
	public Reply sendRequest(Request req, Requester<Reply> client) throws RequestTimeoutException, InterruptedException{
		return sendRequest(req, defaultTimeout, client);
	}

	/**
	 * Sends the request message with {@code timeout} timeout and waits for the single response.
	 * @param req the request to be sent
	 * @param timeout the number of milliseconds after the timeout exception is thrown
	 * @return reply to the request. If there are multiple replies, the first one returned by manager
	 * is returned
	 * @param client the {@link Requester} container for the request.
	 */
	public Reply sendRequest(Request req, long timeout, Requester<Reply> client) throws RequestTimeoutException, InterruptedException{
		// With a null destination the message goes out through sendMessage(Request), unless the
		// two-argument variant is overridden.
		return sendRequest(null, req, timeout, client);
	}
	
	/**
	 * Sends the request message to an explicitly specified destination with a timeout
	 * @param destination destination object
	 * @param req request object
	 * @param timeout timeout to wait for the response
	 * @param client the {@link Requester} container for the request.
	 * @return reply to the request. In case there are multiple ones, the first one is returned.
	 */
	public Reply sendRequest(Destination destination, Request req, long timeout, Requester<Reply> client) throws RequestTimeoutException, InterruptedException {
		List<Reply> rep = sendRequestImpl(destination, req, client, timeout);
		if (rep == null)
			return null;
		// Example: three replies log a warning and return the first one. Zero replies log a
		// warning and return null.
		int size = rep.size();
		if (size == 1)
			return rep.get(0);

        log.warn("Expected 1 response to request, got " + size);

        if (size > 1)
            return rep.get(0);

		return null;
	}

	/**
	 * Sends the specified request and waits for multiple responses
	 * @param req request to be sent
	 * @param timeout expire timeout
	 * @param client the requester instance which will be asked to check the response and return
	 * the reply possibly wrapped to the other object
	 * @return list of replies
	 * @throws RequestTimeoutException in case the responses has to be received, but
	 * after timeout was expired.
	 * @throws InterruptedException if the thread is interrupted while waiting for response
	 * @see #sendRequestMulti(Object, Object, long, Requester)
	 */
	public List<?> sendRequestMulti(Request req, long timeout, Requester<Reply> client) throws
	RequestTimeoutException, InterruptedException {
		// Same as the destination form with a null destination. The result is the manager's list
		// of kept replies.
		return sendRequestImpl(null, req, client, timeout);
	}
	

	
	/**
	 * Sends the specified request to the destination and waits for multiple responses.
	 * @param destination the destination of request to be sent
	 * @param req request to be sent
	 * @param timeout expire timeout
	 * @param client the requester instance which will be asked to check the response and return
	 * the reply possibly wrapped to the other object
	 * @return list of replies
	 * @throws RequestTimeoutException in case the responses has to be received, but
	 * after timeout was expired.
	 * @throws InterruptedException if the thread is interrupted while waiting for response
	 */
	public List<?> sendRequestMulti(Destination destination, Request req, long timeout, Requester<Reply> client) throws
	RequestTimeoutException, InterruptedException {
		return sendRequestImpl(destination, req, client, timeout);
	}


	/**
	 * Returns at once. Replies reach the callback on the dispatching thread, and timeouts reach it
	 * on the timer thread. The manager stays registered until its last response is dispatched, it
	 * times out or killAll runs.
	 */
	public void sendAsyncRequest(Destination dest, Request req, long timeout, Requester<Reply> client, AsyncCallback<Reply> callback){
		this.send0(dest,req, client, callback, timeout);
	}
	
	/**
	 * Sends the request message with default timeout and waits for multiple responses.
	 * @param req the request to be sent
	 * @param client the {@link Requester} container for the request.
	 * @return list of replies
	 */
	public List<Reply> sendRequestMulti(Request req, Requester<Reply> client) throws RequestTimeoutException, InterruptedException{
		return sendRequestImpl(null, req, client, defaultTimeout);
	}
	
	/**
	 * Sends the request message and waits for the corresponding responses.
	 * @param request request
	 * @param client {@code Requester} instance, used to hold info about 'right' response to request.
	 * @return the list of all the responses being received
	 * @throws RequestTimeoutException in case the timeout expires
	 * @throws InterruptedException if the request is interrupted
	 */
	private List<Reply> sendRequestImpl(Destination dest, final Request request, final Requester<Reply> client,
			final long tmout) throws
			RequestTimeoutException, InterruptedException {
		
		// A null callback makes this a synchronous manager with no timer.
		RequestManager<Reply> mng = send0(dest, request, client, null, tmout);
		try {
			return mng.waitForResponse();
		}
		finally {
			// Removal runs on success, timeout and interruption alike. Removing a manager that
			// dispatch already removed is harmless.
			deleteManager(mng);				
		}
	}

	private RequestManager<Reply> send0(Destination dest, final Request request, final Requester<Reply> client, AsyncCallback<Reply> callback, long timeout) {
		RequestManager<Reply> mng = new RequestManager<Reply>(client, callback, timeout, requesters);
		// Registered before sending, so that a reply arriving during sendMessage can already be
		// matched.
		requesters.add(mng);
		
		/* Hold the manager's lock while sending, so that a response arriving
		 * before the send completes is not handled until then.
		 */
		synchronized (mng) {
			try {
				sendMessage(dest, request);
			}
			catch (Exception e){
				// A failed send unregisters the manager and rethrows the error as unchecked.
				deleteManager(mng);
				throw ExceptionUtils.asRuntime(e);
			}
		}
		return mng;
	}

	/**
	 * Tries to dispatch an incoming message to some of the synchronous or asynchronous requests 
	 * currently in progress.
	 * @param msg the candidate response message
	 * @return whether the message belongs to one of the pending requests
	 */
	public final boolean dispatch(Reply msg) {
		// Iterates over a snapshot, so managers may be added or removed concurrently. The first
		// manager that keeps the message takes it.
		for (RequestManager<Reply> mng: getManagers()){
			try {
				// A fresh Response per manager, so flags set by one requester do not carry over to
				// the next.
				Response<Reply> resp = new Response<Reply>(msg);
				if (mng.handle(resp)){
					// Asynchronous managers are removed only here. Synchronous ones are also
					// removed by their waiting thread.
					if (resp.last)
						// The request is complete, no further responses are expected
						deleteManager(mng);
					return true;					
				} 
			} catch (Exception exc){
				// A failing requester is logged, and the message is still offered to the remaining
				// managers.
				log.error("Exception in requester lookup().", exc);
			}
		}
		return false;
	}
	private void deleteManager(RequestManager<Reply> mng) {
		this.requesters.remove(mng);
	}
	
	/**
	 * Tells whether the {@link #requesters} list contains at least one element.
	 */
	public boolean hasPendingRequests(){
		// Locks the list's own monitor, which is the one the synchronized list wrapper uses.
		synchronized (requesters){
			return requesters.size() > 0;
		}
	}

	/**
	 * All the requests being executed at this moment are cancelled.
	 * The corresponding manager objects being active are interrupted, thus receiving either an
	 * {@link InterruptedException} (on sync waits) or the {@link AsyncCallback#onInterrupt()} (on async-processed
	 * requests).
	 */
	public void killAll(){

		// Each manager is interrupted under its own lock, so this waits for any send or handle in
		// progress on it.
		for (RequestManager<Reply> rm: getManagers())
			synchronized (rm){
				rm.interrupt();
			}
		// Cleared after interrupting. Interrupted synchronous waiters still remove themselves in
		// their finally blocks, which is harmless.
		this.requesters.clear();
	}
	
	/**
	 * Synchronized get-all implementation
	 */
	private RequestManager<Reply>[] getManagers(){
		synchronized (requesters){
			// Copying under the list lock gives callers an array they can iterate without holding
			// the lock.
			return requesters.toArray(new RequestManager[0]);
		}
	}
	
	/**
	 * Sets the default request timeout
	 * @param timeout the default timeout in milliseconds
	 */
	public void setDefaultTimeout(long timeout){
		// Only requests sent after this call use the new value.
		defaultTimeout =  timeout;
	}
	
	/**
	 * Returns the default request timeout in milliseconds.
	 * @return the default timeout
	 */
	public long getDefaultTimeout() {
		return defaultTimeout;
	}
}
