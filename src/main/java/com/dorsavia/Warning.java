/*
 * A checked Throwable that is neither an Exception nor an Error, so catch (Exception) blocks do
 * not intercept it.
 */
package com.dorsavia;

/**
 * Base class for warning exceptions
 */
public class Warning extends Throwable {

    public Warning() {
    }

    public Warning(String msg) {
        super(msg);
    }

    /**
     * The message is formatted at construction, so a malformed format throws here.
     */
    public Warning(String format, Object... args) {
        super(String.format(format, args));
    }

    public Warning(String msg, Throwable cause) {
        super(msg, cause);
    }
}
