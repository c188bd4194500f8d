package com.dorsavia.soa.impl.ibus;

/**
 * An error that must be transmitted to client code without further action.
 */
public class ExpectedError extends RuntimeException {

    /**
     * Unchecked, so it passes up without being declared.
     */
    public ExpectedError(String message) {
        super(message);
    }
}
