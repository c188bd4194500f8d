/*
 * Creates server-side SOA contexts from process info. All overloads funnel into createServer with
 * AppContext, which builds a context marked as SOA server on the process port and then registers
 * its host and server info. The variants that make their own DefaultAppContext attach it to the
 * context as a disposable, so it is released with the context.
 */
package com.dorsavia.soa.impl.ibus.srv;

import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.SOAContextFactory;
import com.dorsavia.soa.impl.DefaultHostInfo;
import com.dorsavia.soa.impl.RemoteProcessInfo;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.DefaultAppContext;

public class ServerContextFactory {

    /** @deprecated use method with DefaultAppContext! */
    @Deprecated
    public static SOAContextImpl createServer(String processId, String host, int port)
            throws Exception {
        return createServer(new RemoteProcessInfo(processId, port, SOAContextFactory.createFakeHostInfo(host)));
    }

    /** @deprecated use method with DefaultAppContext! */
    @Deprecated
    public static SOAContextImpl createServer(ProcessInfo process)
            throws Exception {
        DefaultAppContext appContext = new DefaultAppContext();
        SOAContextImpl ctx = createServer(appContext, process);
        ctx.addDisposeable(appContext);
        return ctx;
    }

    public static SOAContextImpl createServer(DefaultAppContext appContext, ProcessInfo process)
            throws Exception {
        // The cast selects the AppContext overload; without it this call would resolve to itself
        // and recurse without end.
        return createServer((AppContext) appContext, process);
    }

    public static SOAContextImpl createServer(AppContext appContext, ProcessInfo process)
            throws Exception {

        SOAContextImpl ctx = (SOAContextImpl) new SOAContextBuilder()
                .processId(process.getProcessId())
                .appContext(appContext)
                .setPort(process.getPort())
                .setSOAServer(true)
                .setContainer(process.getHostInfo())
                .get();
        // Registration happens after the builder returns the context, using the same host info
        // that was given as the container.
        ctx.addHostInfo(process.getHostInfo(), false);
        ctx.setServerInfo(process, false);

        return ctx;
    }

    public static SOAContext createLocalTestServer(int port, String processId)
            throws Exception {
        return createLocalTestServer(new DefaultAppContext(processId), port, processId);
    }

    public static SOAContext createLocalTestServer(AppContext appContext, int port, String processId)
            throws Exception {
         // create host and process info
        HostInfo host = new DefaultHostInfo("test_localhostId", "test_localhost", "default", "localhost");
        // The local test host uses fixed ids and localhost, so only the port and processId vary
        // between test servers.
        ProcessInfo psInfo = new RemoteProcessInfo(processId, port, host);

        // create server
        SOAContextImpl server = createServer(appContext, psInfo);
        // The caller's appContext is disposed together with the server.
        server.addDisposeable(appContext);
        return server;
    }
}
