/*
 * Sends a named JSON query and returns a promise of the typed response.
 */
package com.dorsavia.psrv.agent;

import com.dorsavia.fmk2.util.Promise;

public interface RemoteAgent {
    <Q, R> Promise<R> jsonQuery(String method, Q request, Class<R> responseType);
}
