/*
 * Runs a download request on a peer socket through the subclass hook exec0. If that hook throws,
 * exec logs the failure, writes a small map holding the ERROR key and the exception message to the
 * socket, and then closes the socket.
 */
package com.dorsavia.psrv.agent.handler;

import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.io.custom.Serializers;
import com.dorsavia.launchutils.DownloadMeta;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.util.ExceptionUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractDownloadHandler {

    private static final Log log = Logging.get(AbstractDownloadHandler.class);

    public void exec(P2PSlaveSocket s, Map<String,String> m) throws Exception {
        try {
            if(log.isDebugEnabled()) {
                log.debug(m);
            }
            exec0(s, m);
        }catch(Exception e) {
            log.error(e);
            Map<String,String> meta = new HashMap<>(2);
            meta.put(DownloadMeta.Key.ERROR.name(), ExceptionUtils.getMessage(e));
            Serializers.DEFAULTS.mapSerializer.serialize(meta, s.getOutputStream());
            Close.close(s);
        }
    }
    protected abstract void exec0(P2PSlaveSocket s, Map<String,String> m) throws Exception;
}
