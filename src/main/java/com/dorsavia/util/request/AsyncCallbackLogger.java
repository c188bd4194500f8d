package com.dorsavia.util.request;

import com.dorsavia.logging.Log;

import java.util.List;

/**
 * Implementation of {@link AsyncCallback} which writes incoming and failing
 * events to the log.
 *
 */
public class AsyncCallbackLogger <Reply> implements AsyncCallback<Reply> {

	/**
	 * Logger for this object
	 */
	private final Log logger;
	
	/**
	 * Text description of the request passed to the constructor and written
	 * to the log on asynchronous events
	 */
	private final String description;
	
	
	/**
	 * Constructor
	 * @param logger logger for this object
	 * @param description text description which will be appended to the message
	 * written to the logger on status change
	 */
	public AsyncCallbackLogger(Log logger, String description){
		// No argument is checked. A null logger fails only when the first event is logged.
		this.logger = logger;
		this.description = description;
	}
	
	/* (non-Javadoc)
	 * @see com.dorsavia.util.request.AsyncCallback#onInterrupt()
	 */
	public void onInterrupt() throws Exception {
		logger.error("Request interrupted: " + description);
	}

	/* (non-Javadoc)
	 * @see com.dorsavia.util.request.AsyncCallback#onResponse(java.util.List)
	 */
	public void onResponse(List<Reply> list) throws Exception {
		// Checked first, so the debug call is skipped entirely when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug("Received response for %s: %s", description, list);

	}

	/* (non-Javadoc)
	 * @see com.dorsavia.util.request.AsyncCallback#onTimeout()
	 */
	public void onTimeout() throws Exception {
		// Timeout and interrupt are both logged at error level, and nothing is retried here.
		logger.error("Request timeout: " + description);
	}

}
