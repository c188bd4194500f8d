/*
 * A former password's hash, salt and timestamp, also exposable as config.
 */
package com.dorsavia.psrv.http.auth;

import com.dorsavia.fmk2.util.cfg.Config;

public interface PreviousPassword {

    String getHash();
    String getSalt();
    long getTimestamp();

    Config asConfig();
}
