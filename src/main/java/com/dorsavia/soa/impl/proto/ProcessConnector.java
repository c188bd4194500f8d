/*
 * Declares a disposable connector that is initialised from a URI, context and process info, then
 * told of info updates and process-down events.
 */
package com.dorsavia.soa.impl.proto;

import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.util.Disposeable;

public interface ProcessConnector extends Disposeable {
    void init(String uri, SOAContextImpl context, ProcessInfo initialProcessInfo) throws Exception;

    void updateProcessInfo(final ProcessInfo info);

    String getProcessId();

    void onProcessDown();
}
