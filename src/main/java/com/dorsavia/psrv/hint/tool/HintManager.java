/*
 * Callback that HintListManager.computeHints invokes to fill its hint list.
 */
package com.dorsavia.psrv.hint.tool;

public interface HintManager {
    void compute(HintListManager hints);
}
