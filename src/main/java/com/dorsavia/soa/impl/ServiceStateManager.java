/*
 * Tracks one remote service, identified by interface type and instance name, from locating it to a
 * ready connection, and retries or gives up on failure. A state machine built in the constructor
 * drives the sequence. requireService asks the link for service info, onServiceInfo moves on to an
 * access request, granted access leads to connectService, and the service's readiness promise
 * leads to onReady, which resolves the promise handed out by getPromise. Temporary failures count
 * towards a limit and reschedule a REBOOT on the shared timer; access-control failures and
 * exhausted retries fire FATAL, which rejects the pending promise.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.FrontEndInfo;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.ServiceManager;
import com.dorsavia.soa.ServiceStatus;
import com.dorsavia.soa.UnknownHostException;
import com.dorsavia.soa.impl.proto.ClientServiceFactory;
import com.dorsavia.soa.impl.proto.SPClientService;
import com.dorsavia.soa.util.fsm.FSM;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.ExceptionUtils;

import java.security.AccessControlException;
import java.util.Arrays;
import java.util.Map;

/**
 * Stores process information and service information for a specific remote service, and drives its
 * locating, access and connection through a state machine.
 */
public class ServiceStateManager<T extends Service<T>> extends AbstractServiceManager<T> implements Disposeable,
    ServiceManager<T>
{
    private final Log log;

    final Class<T> type;

    final String name;

    /**
     * Starts in LOCATING; every transition and its action are declared in the constructor.
     */
    private final FSM<ServiceStatus, SSMEvent> fsm;

    private SPClientService<T> service;

    private ProcessManager process;

    private ClientServiceFactory factory;

    private RemoteServiceInfo info;

    private FrontEndInfo frontEndInfo;

    /**
     * Volatile because onReady and rejectPromise replace it while getPromise hands it out; callers
     * keep whichever instance they received.
     */
    private volatile PromiseImpl<T> promise = new PromiseImpl<>();

    /**
     * Counts consecutive temporary failures; it is reset by getPromise and before each reconnect
     * attempt.
     */
    private int failureCount;

    /**
     * Ensures the service is registered with the context only on its first READY, not again after
     * reconnects.
     */
    private boolean registeredService;

    private ServiceAccessInfo serviceAccessInfo;

    private boolean disposed;

    private final LLTimer timer;

    /**
     * Makes getMaxAttempts and getRetryDelay use the reconnect limits; set by scheduleReconnection
     * and cleared by onReady.
     */
    private boolean isReconnecting = false;

    public ServiceStateManager(SOAContextImpl ctx, Class<T> type, String name)
    {
        super(ctx);
        this.log = Logging.get(ServiceStateManager.class, type.getName() + "-" + name);
        this.type = type;
        this.name = name;
        timer = SharedTimer.get(ctx.getAppContext(), "SOA", 100);
        this.fsm = new FSM<>(timer, ctx.getEventQueue(), ServiceStatus.LOCATING);
        this.fsm.setLogger(log);
        // Listeners hear only real state changes, so a self-transition such as LOCATING to
        // LOCATING on REBOOT fires nothing. The event data is cast to Throwable, so any non-null
        // data passed with a trigger must be one.
        this.fsm.setListener((p, s, event, data) -> {
            if(p != s)
            {
                fireStatus(s, (Throwable) data);
            }
        });
        // The normal path is LOCATING, WAIT_ACCESS, CONNECTING, INIT, READY. REBOOT restarts the
        // lookup from LOCATING, INIT_ERROR, UNKNOWN or WAIT_ACCESS, QUERY_SERVICE from the first
        // three of these, and SOA_CONNECT only from LOCATING or INIT_ERROR. The DISCONNECT and
        // FATAL rules are declared without a source state.
        this.fsm.fromState(ServiceStatus.LOCATING, ServiceStatus.INIT_ERROR, ServiceStatus.UNKNOWN, ServiceStatus.WAIT_ACCESS)
            .receive(SSMEvent.REBOOT).thenSwitch(ServiceStatus.LOCATING, this::requireService)
            .fromState(ServiceStatus.LOCATING, ServiceStatus.INIT_ERROR, ServiceStatus.UNKNOWN).receive(SSMEvent.QUERY_SERVICE)
            .thenSwitch(ServiceStatus.LOCATING, this::requireService)
            .fromState(ServiceStatus.LOCATING, ServiceStatus.INIT_ERROR).receive(SSMEvent.SOA_CONNECT)
            .thenSwitch(ServiceStatus.LOCATING, this::requireService)
            .fromState(ServiceStatus.LOCATING).receive(SSMEvent.SERVICE_INFO)
            .thenSwitch(ServiceStatus.WAIT_ACCESS, this::requestAccess)
            .fromState(ServiceStatus.WAIT_ACCESS).receive(SSMEvent.ACCESS_GRANTED)
            .thenSwitch(ServiceStatus.CONNECTING, this::connectService)
            .fromState(ServiceStatus.CONNECTING).receive(SSMEvent.CONNECTED)
            .thenSwitch(ServiceStatus.INIT, this::waitServiceReadiness)
            .fromState(ServiceStatus.INIT).receive(SSMEvent.INIT_SUCCESS)
            .thenSwitch(ServiceStatus.READY, this::onReady)
            .fromState(ServiceStatus.READY).receive(SSMEvent.SERVER_SUSPENDED)
            .thenSwitch(ServiceStatus.SUSPENDED)
            .fromState(ServiceStatus.SUSPENDED).receive(SSMEvent.SERVER_READY)
            .thenSwitch(ServiceStatus.READY)
            .fromState(ServiceStatus.LOCATING).receive(SSMEvent.TIMEOUT)
            .thenSwitch(ServiceStatus.LOCATING, this::onLocateTimeout)
            .on(ServiceStatus.WAIT_ACCESS, SSMEvent.ACCESS_ERROR, ServiceStatus.INIT_ERROR, this::onAccessError)
            .on(ServiceStatus.WAIT_ACCESS, SSMEvent.TIMEOUT, ServiceStatus.INIT_ERROR, this::onAccessError)
            .on(ServiceStatus.CONNECTING, SSMEvent.CONNECT_ERROR, ServiceStatus.INIT_ERROR, this::onConnectError)
            .on(ServiceStatus.SUSPENDED, SSMEvent.INIT_SUCCESS, ServiceStatus.READY, this::onReady)
            .on(SSMEvent.DISCONNECT, ServiceStatus.LOCATING, this::scheduleReconnection)
            .on(SSMEvent.FATAL, ServiceStatus.INIT_ERROR, this::rejectPromise);
    }

    private void waitServiceReadiness()
    {
        if(log.isDebugEnabled())
            log.debug("Got service, now waiting for readiness of " + service);
        // The readiness promise decides between INIT_SUCCESS, raised through onReadyPromise, and
        // INIT_FAIL.
        service.onReady().then(this::onReadyPromise)
            .fail(t -> {
                log.error(t, "Initialization of service %s failed with %s", service, t);
                fsm.trigger(SSMEvent.INIT_FAIL);
            });
    }

    private void onLocateTimeout()
    {
        // The message reports the configured request timeout, not the locate timeout used by
        // requireService.
        onTempError(String.format("Timeout while querying service %s (%dms)", type.getName(), ctx.getRequestTimeout()));
    }

    private void onAccessError()
    {
        onTempError("Access to service " + type.getName() + " not granted");
    }

    private void onConnectError(SSMEvent event, Object failure)
    {
        // An access refusal at connect time goes through onServiceAccessError, which turns it into
        // FATAL instead of a retry.
        if(failure instanceof AccessControlException)
        {
            onServiceAccessError((Throwable) failure);
        }
        else
        {
            onTempError("Connection to service " + type.getName() + " failed");
        }
    }

    private void onReadyPromise(Object s)
    {
        fsm.trigger(SSMEvent.INIT_SUCCESS);
    }

    private void onReady()
    {
        if(log.isDebugEnabled())
            log.debug("Service %s is ready!", service);

        if(!registeredService)
        {
            ctx.registerService((T) service, false);
            registeredService = true;
        }
        isReconnecting = false;
        // A promise already resolved by an earlier connection is swapped for a fresh one, which
        // then resolves with the current service.
        if(promise.isResolved())
            promise = new PromiseImpl<>();

        //might already be resolved if disconnected and reconnected.
        ((PromiseImpl) promise).tryResolve(service);
    }

    private void connectService()
    {
        if(log.isDebugEnabled())
            log.debug("Connecting to service");

        // After dispose, no new service is built or connected.
        if(disposed)
            return;

        // The client service is built only once and reused across reconnects, with the factory
        // picked when it was built.
        if(service == null)
        {
            service = factory.build(ctx, type, name);
            info.setImpl(service);
        }


        AbstractService<T> svc = (AbstractService<T>) service;
        svc.setManager(this);

        // Metadata is copied onto the service on every connect, so values from the latest
        // ServiceInfo replace earlier ones with the same key.
        for(Map.Entry<String, String> e : info.getServiceMetaData().entrySet())
        {
            svc.setMetaData(e.getKey(), e.getValue());
        }

        // The result comes back as a trigger: CONNECTED moves to INIT, and CONNECT_ERROR carries
        // the failure to onConnectError.
        factory.reconnect(service, ctx, process.getProcessInfo(), frontEndInfo.getGatewayId(),
                serviceAccessInfo.getParameters(), serviceAccessInfo.getToken())
            .then(x -> fsm.trigger(SSMEvent.CONNECTED))
            .fail(x -> fsm.trigger(SSMEvent.CONNECT_ERROR, x));
    }

    private void rejectPromise(SSMEvent e, Object failure)
    {
        if(log.isDebugEnabled())
            log.debug("Rejecting promise");
        // Only a pending promise is rejected; a promise that is already resolved keeps its value.
        if(promise.isPending())
            promise.reject((Throwable) failure);
        //Reset promise in case reconnection happens
        promise = new PromiseImpl<>();
    }


    /**
     * Used when a service already exists: the factory that built it must still appear among the
     * advertised frontends, matched by class name.
     */
    private void checkProtocol()
    {
        for(FrontEndInfo p : this.info.getFrontEndInfo())
        {
            if(p.getClientFactoryClass().equals(factory.getClass().getName()))
                return;
        }

        throw new RuntimeException("Current protocol is incompatible with protocols found in " + info);
    }

    private void chooseProtocol()
    {
        FrontEndInfo[] protos = this.info.getFrontEndInfo();
        if(protos.length == 0)
        {
            throw new RuntimeException("Service " + this.info.getType() + " declares no frontend");
        }

        frontEndInfo = chooseProtocol(protos);
        if(frontEndInfo == null)
        {
            throw new RuntimeException("Found no compatible protocol in " + Arrays.asList(protos));
        }

        try
        {
            // Loads the factory class named by the chosen frontend and creates it through its
            // no-argument constructor; any failure is rethrown unchecked.
            Class<?> cls = getClass().getClassLoader().loadClass(frontEndInfo.getClientFactoryClass());
            factory = (ClientServiceFactory) cls.newInstance();
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Takes the first frontend, in declared order, whose client factory class can be loaded. For
     * frontends [A, B] where A's class is missing, A is logged and B is returned. Returns null
     * when none of them load.
     */
    private FrontEndInfo chooseProtocol(FrontEndInfo[] protos)
    {
        if(protos.length == 0)
        {
            throw new RuntimeException("No protocol declared by service");
        }

        for(FrontEndInfo p : protos)
        {
            try
            {
                getClass().getClassLoader().loadClass(p.getClientFactoryClass());

                return p;
            }
            catch(ClassNotFoundException e)
            {
                log.info("Discarding client implementation because class not found: %s", p.getClientFactoryClass());
            }
        }
        return null;
    }

    /**
     * Requests access to the located service, after choosing or checking the client protocol.
     */
    protected void requestAccess()
    {
        // Armed before the protocol is chosen, so a stalled access request ends in TIMEOUT and
        // then onAccessError.
        fsm.armTimeout(ctx.getRequestTimeout(), ServiceStatus.WAIT_ACCESS, SSMEvent.TIMEOUT);

        if(service == null)
            chooseProtocol();
        else
            checkProtocol();

        ctx().getLink().requestServiceAccess(info, frontEndInfo)
            .then(this::onServiceAccessInfo).fail(this::onServiceAccessError);
    }

    protected void onServiceAccessInfo(ServiceAccessInfo info)
    {
        if(log.isDebugEnabled())
        {
            log.debug("Received response to RequestServiceAccess %s.%s: %s", type.getName(), name, info);
        }

        this.serviceAccessInfo = info;
        try
        {
            // A process host that cannot be resolved is handled like an access error, and access
            // is not granted.
            process.onProcessInfo(info.getProcessInfo());
        }
        catch(UnknownHostException e)
        {
            onServiceAccessError(e);
            return;
        }
        fsm.trigger(SSMEvent.ACCESS_GRANTED);
    }

    protected void onServiceAccessError(Throwable t)
    {
        log.debug(t, "Could not get access to service");

        // Only an access refusal at the root of the cause chain is final; every other failure goes
        // through the retry count.
        if(ExceptionUtils.getOriginalCause(t) instanceof AccessControlException)
            fsm.trigger(SSMEvent.FATAL, t);
        else
            onTempError(t.toString());
    }

    protected void onTempError(String msg)
    {
        onTempError(new RuntimeException(msg));
    }

    protected void onTempError(Throwable t)
    {
        // Failures reported after dispose neither count nor schedule retries.
        if(disposed)
            return;

        failureCount++;
        int maxAttempts = getMaxAttempts();

        // A limit of zero or less means unlimited retries. With a limit of 3, the first two
        // failures schedule a REBOOT after the retry delay and the third fires FATAL.
        if(maxAttempts > 0 && failureCount >= maxAttempts)
        {
            fsm.trigger(SSMEvent.FATAL, t);
        }
        else
        {
            long retryDelay = getRetryDelay();

            String msg = "Temporary failure: %s. Failure count %d%s. Will retry in %dms";
            log.warn(msg, t, failureCount, (maxAttempts > 0 ? " (max " + maxAttempts + ")" : ""), retryDelay);

            // When REBOOT arrives in LOCATING, INIT_ERROR, UNKNOWN or WAIT_ACCESS, it returns to
            // LOCATING and calls requireService again.
            timer.scheduleIn(() -> fsm.trigger(SSMEvent.REBOOT), retryDelay);
        }
    }

    private SOAContextImpl ctx()
    {
        return (SOAContextImpl)ctx;
    }

    private int getMaxAttempts()
    {
        return isReconnecting ? ctx().reconnectMaxAttempts : ctx().maxAttempts;
    }

    private long getRetryDelay()
    {
        return isReconnecting ? ctx().reconnectRetryDelay : ctx().retryDelay;
    }

    protected void requireService()
    {
        long timeout = ctx().locateTimeout;

        ContextLink link = ctx().getLink();
        // Without a link the lookup cannot run; this exception leaves the REBOOT, QUERY_SERVICE or
        // SOA_CONNECT action that called it.
        if(link == null)
        {
            throw new IllegalStateException("Cannot query services. No link in SOA context. Possibly not yet initialized" );
        }

        // A failed lookup counts as a temporary error and goes through the retry limit.
        link.requireService(type.getName(), name, timeout)
            .then(this::onServiceInfo).fail(this::onTempError);
    }

    /**
     * Synchronized together with getPromise.
     */
    public synchronized void onServiceInfo(final ServiceInfo info)
    {
        if(log.isDebugEnabled())
            log.debug("Received ServiceInfo while in state %s: %s", fsm.state(), info);

        // Info published by this same process is dropped and leaves the state unchanged.
        if(info.getProcessId().equals(ctx.getProcessId()))
        {
            if(log.isDebugEnabled())
                log.debug("Ignoring ServiceInfo coming from our processId");
            return;
        }
        updateProcess(info.getProcessId());
        this.info = (RemoteServiceInfo) info;

        fsm.trigger(SSMEvent.SERVICE_INFO);
    }

    private void updateProcess(String processId)
    {
        final ProcessManager old = process;
        ProcessManager pm = ctx().getProcess(processId);
        // The manager is unbound from the old process only when the service has moved to another
        // one; it is then bound to the current process.
        if(old != null && old != pm)
        {
            old.unbind(this);
        }
        pm.bind(this);
        this.process = pm;
    }

    public synchronized Promise<T> getPromise()
    {
        // Each explicit request starts with a fresh retry budget. The trigger restarts the lookup
        // only from LOCATING, INIT_ERROR or UNKNOWN, since no QUERY_SERVICE transition is declared
        // for other states. The returned promise is the current one, which onReady or
        // rejectPromise may later replace.
        failureCount = 0;
        fsm.trigger(SSMEvent.QUERY_SERVICE);
        return promise;
    }

    public void onProcessDisconnected()
    {
        // Subscribers learn of the loss before the machine is sent back to LOCATING.
        if(service != null)
            ((AbstractService) service).fireUnavailable();
        //if disconnected but not disposed, reconnected to SOA and locate again service
        fsm.trigger(SSMEvent.DISCONNECT);
    }

    private void scheduleReconnection()
    {
        // allow reconnecting
        log.warn("Connection lost. Will try to reconnect in %dms", ctx().reconnectRetryDelay);
        // After the delay, the retry count restarts and the reconnect limits apply until the
        // service is ready again.
        timer.scheduleIn(() -> {
            failureCount = 0;
            isReconnecting = true;
            fsm.trigger(SSMEvent.QUERY_SERVICE);
        }, ctx().reconnectRetryDelay);
    }

    @Override
    public void dispose()
    {
        // Set first, so that retries and connects already scheduled do nothing once they run.
        this.disposed = true;
        // Callers still waiting for the service's readiness are told that it is gone.
        if(service != null && service.onReady().isPending())
            ((AbstractService) service).fireUnavailable();
        super.dispose();
        Dispose.dispose(fsm);
    }

    /**
     * Full name of the interface implemented by the service
     */
    public String getType()
    {
        return type.getName();
    }

    /**
     * Instance name of the service
     */
    public String getName()
    {
        return name;
    }

    /**
     * A local registration resolves the promise with the local implementation and ends tracking of
     * the remote one by disposing this manager.
     */
    public void onLocalService(Service<?> impl)
    {
        log.info("Required service was finally registered locally!");
        ((PromiseImpl) promise).tryResolve(impl);
        if(info != null)
            info.setImpl(impl);
        // no longer listen. The remote service will not change.
        Dispose.dispose(this);
    }

    public ServiceStatus getStatus()
    {
        return fsm.state();
    }

    @Override
    public ServiceInfo getServiceInfo()
    {
        return info;
    }


    @Override
    public T getService()
    {
        return (T) service;
    }

    public ProcessInfo getProcessInfo()
    {
        // Null until access has been granted at least once.
        return serviceAccessInfo == null ? null : serviceAccessInfo.getProcessInfo();
    }

    public void onConnectSOA()
    {
        fsm.trigger(SSMEvent.SOA_CONNECT);
    }

    public void onServerStatus(ServiceStatus status)
    {
        // Any status other than READY or SUSPENDED is ignored.
        if(status == ServiceStatus.READY)
        {
            fsm.trigger(SSMEvent.SERVER_READY);
        }
        else if(status == ServiceStatus.SUSPENDED)
        {
            fsm.trigger(SSMEvent.SERVER_SUSPENDED);
        }
    }


    @Override
    public String toString()
    {
        return "ServiceStateManager-" + type.getSimpleName() + "::" + name;
    }

    public Log getLogger()
    {
        return log;
    }
}
