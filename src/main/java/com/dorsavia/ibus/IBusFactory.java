package com.dorsavia.ibus;

import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.ibus.srv.IBusServer;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.ibus.util.Util;
import com.dorsavia.util.Factory;
import com.dorsavia.util.PropUtils;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;

import java.util.Properties;

/**
 * Provides methods for creating a connection to an IBus server (ibus client) or to
 * start an ibus server.
 *
 */
public class IBusFactory extends Factory<IBusClient> {
    /**
     * Same key as PTY_INFO. "ibus.clientFactory" is also accepted as an alias.
     */
    public static final String KEY_FACTORY = "ibus.factory";
    private static final PropertyInfo PTY_INFO = new PropertyInfo("ibus.factory", "").alias("ibus.clientFactory");
    /**
     * Built once, when the class loads. getFactory casts whatever it resolves to IBusFactory, so a
     * configured factory must extend this class or a ClassCastException follows.
     */
    private static final Factory<IBusClient> DEFAULT = new IBusFactory().getDefaultFactory();

    protected IBusFactory() {
        super(PTY_INFO);
    }

    private static IBusFactory getFactory(Properties info) {
        return (IBusFactory) DEFAULT.getFactoryInstance(info);
    }
    /**
     * Creates the suitable ibus client
     *
     * @param info configuration options
     * @return IBus client
     */
    @Deprecated
    public static IBusClient createClient(Properties info) {
            return getFactory(info).instanciate(info);
    }

    public static IBusClient createClient(AppContext ctx, Properties info) {
        return getFactory(info).instanciate(ctx, info);
    }

    public static IBusClient createClient(AppContext ctx, Object... pairs) {
        Properties info = PropUtils.create(pairs);
        return getFactory(info).instanciate(ctx, info);
    }

    /**
     * Creates the suitable ibus client
     *
     * @param host host ibus server name
     * @param port host ibus server port
     * @return IBus client
     */
    @Deprecated
    public static IBusClient createClient(String host, int port) {
        // Always uses DEFAULT and ignores any factory set in the properties.
        return DEFAULT.instanciate(wrap(host, port));
    }

    public static IBusClient createClient(AppContext ctx, String host, int port) {
        // DEFAULT.instanciate takes only Properties, so the context has to be injected into info
        // first.
        Properties info = wrap(host, port);
        AppContextUtils.inject(info, ctx);
        return DEFAULT.instanciate(info);
    }

    /**
     * Creates an ibus server
     *
     * @param args ibus server properties as key value. <pre>
     *             createServer("listen.port", 1822);
     *             </pre>
     * @return ibus server
     * @deprecated prefer using {@link #createServer(AppContext, Object...)}
     */
    @Deprecated
    public static IBusServer createServer(Object... args) throws Exception {
        return createServer(Util.toProperties(args));
    }

    public static IBusServer createServer(AppContext ctx, Object... args) throws Exception {
        return createServer(ctx, Util.toProperties(args));
    }

    @Deprecated
    public static IBusServer createServer(int port, String mcastAddr, int mcastPort) throws Exception {
        return createServer(wrap(port, mcastAddr, mcastPort));
    }

    /**
     * Creates an ibus server
     *
     * @param info ibus server properties. <pre>
     *             setProperty("listen.port", 1822);
     *             </pre>
     * @return the IbusServer
     */
    @Deprecated
    public static IBusServer createServer(Properties info) throws Exception {
        return createServer(AppContextUtils.getCurrentContext(), info);
    }

    public static IBusServer createServer(AppContext ctx, Properties info) throws Exception {
        return getFactory(info).instanciateServer(ctx, info);
    }

	protected IBusServer instanciateServer(Properties info) throws Exception {
		// The context travels inside the properties, under the AppContext class name. It is null
		// when no entry was put there.
		final AppContext ctx = (AppContext) info.get(AppContext.class.getName());
		return new Server(ctx, info).init();
	}

	protected IBusServer instanciateServer(AppContext ctx, Properties info) throws Exception {
		// A null ctx leaves any context already present in info untouched.
		if (ctx != null) {
			info.put(AppContext.class.getName(), ctx);
		}
		return instanciateServer(info);
	}

    @Override
    public IBusClient instanciate(Properties info) {
         // Always creates a BusConnection. Subclasses override this to change the client type.
         return new BusConnection(info);
    }

     public IBusClient instanciate(AppContext ctx, Properties info) {
        AppContextUtils.inject(info, ctx);
        return instanciate(info);
    }


    /**
     * Builds server properties from SrvPI keys, as key-value pairs.
     */
    private static Properties wrap(int port, String mcAddr, int mcPort) {
        return PropertiesUtils.create(SrvPI.LISTEN_PORT, port, SrvPI.MULTICAST_ADDRESS, mcAddr, SrvPI.MULTICAST_PORT, mcPort);
    }

    /**
     * Builds the minimal client properties: HOST and PORT only.
     */
    public static Properties wrap(String host, int port) {
        return PropertiesUtils.create(ClientInfo.HOST, host, ClientInfo.PORT, port);
	}
}
