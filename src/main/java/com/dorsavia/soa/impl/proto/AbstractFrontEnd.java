/*
 * Base for service front ends that track client sessions and one-shot access tokens and republish
 * service status. The constructor registers the instance as a meta listener, so each status event
 * reaches the subclass's publishStatus. onFutureServiceRequest stores a token per client process
 * and checkToken consumes it, so a token passes at most one check. Sessions live in a map guarded
 * by its own lock: onClientConnection adds, getSessionContext looks up, and disconnectClient
 * removes, runs the onClientDisconnection hook and disposes the session.
 */
package com.dorsavia.soa.impl.proto;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.ServiceFrontEnd;
import com.dorsavia.soa.ServiceMetaEvent;
import com.dorsavia.soa.ServiceMetaListener;
import com.dorsavia.soa.ServiceStatus;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.FrontEndInfoImpl;
import com.dorsavia.util.Check;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

public abstract class AbstractFrontEnd<T extends Service> implements ServiceFrontEnd, ServiceMetaListener
{
    private final Log log;
    protected final Class<? extends ClientServiceFactory> clientFactoryClass;
    protected final T service;
    protected final Config params = Configs.create();
    /**
     * Always the default gateway, so getGatewayId and asConfig report the same fixed id.
     */
    private final String gatewayId = ProcessGateway.DEFAULT_GATEWAY;
    /**
     * Keyed by client process id, so a newer request from the same process replaces a token that
     * has not yet been checked.
     */
    private Map<String, ServiceTokenInfo> nextTokens = new Hashtable<>();
    protected boolean isDefault;
    private final IntMap<SessionContext> sessions = new IntHashMap3<>(2048);
    /**
     * -1 until setProtocolVersion is called, which also mirrors the value into params as a string.
     */
    private int protocolVersion = -1;

    public AbstractFrontEnd(T s, Class<? extends ClientServiceFactory> clientFactory)
    {
        log = Logging.get(getClass());
        service = Check.notNull("service", s);
        this.clientFactoryClass = clientFactory;
        // Registering here makes the instance a listener while the base constructor runs, so
        // publishStatus can be called before subclass constructors finish.
        s.getServiceManager().addListener(this);
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
        params.set("protocolVersion", Integer.toString(protocolVersion) );
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String getFrontEndClass() {
        return getClass().getName();
    }

    @Override
    public void onEvent(ServiceMetaEvent pEvent) throws IOException
    {
        publishStatus(pEvent.getStatus());
    }

    protected abstract void publishStatus(ServiceStatus pEvent) throws IOException;

    @Override
    public void onFutureServiceRequest(long pToken, String pClientProcessId, User pUser)
    {
        if( log.isDebugEnabled() )
            log.debug("Adding token '%s' for process '%s'", pToken, pClientProcessId);
        nextTokens.put(pClientProcessId, new ServiceTokenInfo(pToken, pUser));
    }

    @Override
    public User checkToken(long pToken, String pClientProcessId)
    {
        if( log.isDebugEnabled() )
            log.debug("Checking token '%s' for process '%s'", pToken, pClientProcessId);
        // The entry is removed before the comparison, so a wrong token also uses it up. Example:
        // once token 42 is stored for process P, checkToken(42, P) returns the user and a second
        // checkToken(42, P) throws.
        ServiceTokenInfo tokenInfo = nextTokens.remove(pClientProcessId);
        if( tokenInfo == null || !Objects.equals(pToken, tokenInfo.token) )
            throw new RuntimeException("Invalid token while validating access to " + service + " by " + pClientProcessId);
        return tokenInfo.user;
    }

    @Override
    public void onClientConnection(SessionContext sc)
    {
        synchronized(sessions)
        {
            // A duplicate session id is rejected rather than replacing the live context.
            if( sessions.containsKey(sc.getId()) )
                throw new IllegalStateException(
                        service + ": already contain session with ID " + sc.getId());
            if( log.isDebugEnabled() )
                log.debug("onClientConnection(%s)", sc.getId());
            sessions.put(sc.getId(), sc);
        }
    }

    public SessionContext getSessionContext(int pClientId)
    {
        SessionContext ctx;
        synchronized(sessions)
        {
            ctx = sessions.get(pClientId);
            if( ctx == null )
                throw new IllegalArgumentException("Unknown session ID: " + pClientId);
        }
        return ctx;
    }

    public void disconnectClient(int pClientId)
    {
        synchronized(sessions)
        {
            SessionContext sc = sessions.remove(pClientId);
            if( sc == null )
                throw new IllegalStateException("No session with ID " + pClientId);
            if( log.isDebugEnabled() )
                log.debug("disconnectClient(%s)", pClientId);
            // The hook and the disposal run while the sessions lock is held, so a hook that blocks
            // also blocks connections, lookups and other disconnects.
            onClientDisconnection(sc);
            Dispose.dispose(sc);
        }
    }

    /**
     * Empty hook for subclasses, called by disconnectClient before the session is disposed.
     */
    public void onClientDisconnection(SessionContext sc)
    {
    }

    @Override
    public String getClientFactoryClass()
    {
        return clientFactoryClass.getName();
    }

    @Override
    public String getGatewayId()
    {
        return gatewayId;
    }

    @Override
    public boolean isDefault()
    {
        return isDefault;
    }

    @Override
    public Config getParameters()
    {
        return params;
    }

    public T getService()
    {
        return service;
    }

    @Override
    public Config asConfig()
    {
        return Configs.create(
                FrontEndInfoImpl.S.FRONT_END_CLASS, getFrontEndClass(),
                FrontEndInfoImpl.S.CLIENT_FACTORY_CLASS, getClientFactoryClass(),
                FrontEndInfoImpl.S.GATEWAY_ID, getGatewayId());
    }

    /**
     * Subclasses build their own SessionContext type here.
     */
    public abstract SessionContext createSessionContext(int pItemId, int pId);
}
