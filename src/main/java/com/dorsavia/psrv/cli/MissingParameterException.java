/*
 * IllegalArgumentException subtype that carries only a message.
 */
package com.dorsavia.psrv.cli;

public class MissingParameterException extends IllegalArgumentException {
    public MissingParameterException(String message) {
        super(message);
    }
}
