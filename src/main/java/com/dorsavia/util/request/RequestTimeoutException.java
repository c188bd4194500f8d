package com.dorsavia.util.request;

import com.dorsavia.TimeoutException;

import java.util.LinkedList;
import java.util.List;

/**
 * Extended {@link TimeoutException} containing information about responses
 * received before timeout actually raised
 * 
 */
public class RequestTimeoutException extends TimeoutException {
    
	/**
	 * The list of responses that were received before the timeout has been expired
	 */
    private final LinkedList<?> responses;

    /**
     * Constructor
     * @param string detail message of the exception
     * @param responses the list of responses
     */
    public RequestTimeoutException(String string, LinkedList<?> responses) {
        // Stores the list it is given, not a copy. RequestManager passes its own accumulated list,
        // which may be empty.
        super(string);
        this.responses = responses;
    }

    /**
     * Returns the collection of response objects received from the target
     * @return the list of responses received before the exception has been thrown
     */
    public List<?> getResponses() {
        // May be empty when nothing arrived before the timeout.
        return responses;
    }
}
