/*
 * Turns a request failure into a JSON response: the error is logged, then the response gets status
 * 500 and a body holding the exception message and its stack trace as text. A failure while
 * writing the response is only logged.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.io.ByteArrayOutputStream3;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.psrv.util.Maps;

import flak.Request;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

/** Handles errors caused by HTTP requests by sending a standard error response. */
class ErrorHandler {
    private static final Log log = Logging.get(ErrorHandler.class);

	static void onError(int status, Request request, Throwable t) {
	    //TODO filter exceptions for 400-type vs 500 Internal Server Error
	    log.error(t);
	    // A null exception message is passed to mapify as it is.
	    Map<String,Object> map = Maps.mapify(
            "message", t.getMessage(),
            "stackTrace", stackToString(t));
        try {
            request.getResponse().setStatus(500);
            request.getResponse().addHeader("Content-Type", "application/json");
            Json.MAP.writeValue(request.getResponse().getOutputStream(), map);
        } catch (IOException e) {
            log.error(e);
        }
    }

    /**
     * Prints the stack trace into an in-memory buffer with a starting size of 1024 and decodes it
     * with the platform charset.
     */
    private static String stackToString(Throwable t) {
        ByteArrayOutputStream3 out = new ByteArrayOutputStream3(1024);
        t.printStackTrace(new PrintStream(out));
        return new String(out.toByteArray());
    }
}
