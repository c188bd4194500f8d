/*
 * Deployment setup kinds; only DEVELOPMENT allows Ivy resolution, and UNKNOWN throws when asked.
 */
package com.dorsavia.psrv;

public enum Setup {
    CLIENT,
    DEVELOPMENT,
    ARCHITECTURE,
    UNKNOWN;

    public boolean isAllowIvyResolution() {
        if (this == UNKNOWN)
            throw new IllegalStateException("Invalid setup: UNKNOWN");
        return this == DEVELOPMENT;
    }
}
