/*
 * Unchecked exception that carries an HTTP status code and, when the server supplied one, its
 * stack trace as text; the two-argument constructor leaves the trace null.
 */
package com.dorsavia.fmk2.util.rest;

public class HttpException extends RuntimeException {

    private final int responseCode;
    private final String serverStacktrace;

    public HttpException(int responseCode, String message)
    {
        this(responseCode, message, null);
    }

    public HttpException(int responseCode, String message, String serverStacktrace)
    {
        super(message);

        this.responseCode = responseCode;
        this.serverStacktrace = serverStacktrace;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public String getServerStackTrace()
    {
        return serverStacktrace;
    }

    @Override
    public String toString()
    {
        // Puts the status between the class name and the message, as in "...HttpException: 404:
        // not found"; the server trace is left out.
        return getClass().getName() + ": " + responseCode + ": "+getMessage();
    }
}
