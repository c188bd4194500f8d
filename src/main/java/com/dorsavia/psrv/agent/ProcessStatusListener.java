/*
 * Callback interface that receives each published process status through onStatus.
 */
package com.dorsavia.psrv.agent;

import com.dorsavia.psrv.ProcessStatus;

public interface ProcessStatusListener {

    void onStatus(ProcessStatus status);
}
