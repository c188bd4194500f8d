package com.dorsavia.soa;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.tcp.mplex.AcceptorService;
import com.dorsavia.soa.impl.SOAContextImpl;

import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

/**
 * SOA implementation of {@link AcceptorService.Helper}
 *
 */
public class SOAAcceptor implements AcceptorService.Helper {
    private static final Log log = Logging.get(SOAAcceptor.class);
    /**
     * 10000 ms unless the SOAAcceptor.connectTimeout system property is set; the same value
     * applies to every remote service.
     */
    private static final long CONNECT_TIMEOUT = Long.getLong("SOAAcceptor.connectTimeout", 10000);
    private final SOAContextImpl context;

    /**
     * Constructor
     */
    public SOAAcceptor(SOAContextImpl context) {
        this.context = context;
    }

    /**
     * Generates unique token for new Channel
     */
    @Override
    public String generateToken(String remoteService) {
        // The soa-bus link always gets the same fixed token; every other channel gets a fresh
        // random UUID per call.
        if (remoteService.equals("soa-bus"))
            return "TEMP-TOKEN"; // Accept the soa-bus acceptor connection always
        return UUID.randomUUID().toString();
    }

    /**
     * Initiates (or delegates) the initiate
     */
    @Override
    public void triggerInitiate(AcceptorService.Initiate query) throws Exception {
        if (query.getRemoteService().equals("soa-bus")) // Should never get called we do not call triggerInitiate()
            log.info("Waiting for SOA server to initiate connection");
        else
            context.getLink().triggerInitiate(query);
    }

    /**
     * Adapt connection strategy
     */
    @Override
    public long getConnectTimeoutMillis(String remoteService) {
        return CONNECT_TIMEOUT;
    }

    /**
     * Call context method
     */
    @Override
    public boolean isHostReachable(Properties info) {
        HostInfo host = null;
        String hostId = info.getProperty("serverHostId");
        // The same-host shortcut needs serverHostId. Without it, the plain "host" property is used
        // and a warning is logged.
        if (hostId == null) {
            log.warn("%s not set in %s", "serverHostId", info);
            hostId = info.getProperty("host");
        } else if (hostId.equals(context.getHostId())) {
            // If on the same host also check for loopback targets
            return true;
        }
        if ("$ROOT_HOST".equals(hostId) || "SOA-Server".equals(hostId))
            return false; // Do not init connections which point to the container server
        try {
            if (hostId != null)
                host = context.getHostInfo(hostId);
        } catch (UnknownHostException e) {
            if (log.isDebugEnabled()) log.debug(e);
        }
        // An unknown or unresolvable host keeps this side in acceptor mode instead of connecting
        // out.
        if (host == null) {
            log.info("Unknown host: " + hostId + ". Will remain in acceptor mode.");
            return false;
        }
        // Check final network
        return Objects.equals(context.getCurrentNetwork(), host.getNetwork());
    }
}
