/*
 * Holds the state of one client session: a fixed client id and local service id, a replaceable
 * user, and a process id and service that may each be assigned only once. dispose only sets a
 * volatile flag that subclasses can read.
 */
package com.dorsavia.soa.impl.proto;

import com.dorsavia.soa.SPService;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.SessionContext;
import com.dorsavia.soa.User;
import com.dorsavia.util.Disposeable;

public class DefaultSessionContext implements Disposeable, SessionContext
{
    protected final int clientId;
    private final int localServiceId;
    private User user;
    private String processId;
    private SPService<?> service;
    protected volatile boolean disposed;

    public DefaultSessionContext(int pClientId, int localServiceId)
    {
        clientId = pClientId;
        this.localServiceId = localServiceId;
    }

    public int getId()
    {
        return clientId;
    }

    public int getLocalServiceId()
    {
        return localServiceId;
    }

    public void dispose()
    {
        disposed = true;
    }

    public void setUser(User user)
    {
        this.user = user;
    }

    public User getUser()
    {
        return user;
    }

    /**
     * Returns null when no user is set, so callers must handle a missing id.
     */
    public Integer getUserId()
    {
        return user == null ? null : user.getId();
    }

    public void setProcessId(String pProcessId)
    {
        // Only a non-null earlier value blocks a second call, so setting null first leaves the
        // process id assignable.
        if( processId != null )
            throw new IllegalStateException("Process ID should be set once, immediately after construction");
        processId = pProcessId;
    }

    public String getProcessId()
    {
        return processId;
    }

    public void setService(SPService<?> service)
    {
        if( this.service == null )
            this.service = service;
        else
            throw new IllegalStateException("Cannot override service");
    }

    public <T extends Service<T>> SPService<T> getService()
    {
        // Unchecked cast: the caller chooses the type parameter, and it is not checked against the
        // stored service.
        return (SPService<T>) service;
    }
}
