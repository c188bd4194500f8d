package com.dorsavia.util.prof;

/**
 * A named point at which a {@link Timestamp} is taken.
 */
public class CheckPoint {
    private final String code;

    public CheckPoint(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return code;
    }
}
