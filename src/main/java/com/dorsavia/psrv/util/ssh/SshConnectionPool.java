/*
 * Keeps one SSH helper per remote address for a fixed user, connecting on port 22 with public-key
 * auth through the SSH agent. When a helper's session is found disconnected, it replaces that
 * session with a new one.
 */
package com.dorsavia.psrv.util.ssh;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;
import com.jcraft.jsch.agentproxy.Connector;
import com.jcraft.jsch.agentproxy.ConnectorFactory;
import com.jcraft.jsch.agentproxy.RemoteIdentityRepository;

import java.util.Hashtable;

public class SshConnectionPool {

    private final Hashtable<String, SshHelper> sessions = new Hashtable<>();
    private final String user;

    public SshConnectionPool(String user) {
        this.user = user;
    }

    public SshHelper getHelper(String address) {
        // Hashtable.computeIfAbsent is synchronized on the whole table, so the first connect to
        // one address blocks lookups for every other address until it finishes.
        SshHelper helper = sessions.computeIfAbsent(address, this::createHelper);
        // Locking the helper means concurrent callers for one address reconnect only once, while
        // reconnects for different addresses can run in parallel.
        synchronized (helper) {
            if (!helper.getSession().isConnected()) {
                helper.setSession(createSession(address));
            }
        }
        return helper;
    }

    private SshHelper createHelper(String address) {
        return new SshHelper(createSession(address));
    }

    private Session createSession(String address) {
        try {
            JSch jsch = new JSch();
            // This is a static JSch setting, so it applies to every JSch session in the JVM.
            JSch.setConfig("PreferredAuthentications", "publickey");
            ConnectorFactory cf = ConnectorFactory.getDefault();
            Connector con = cf.createConnector();
            jsch.setIdentityRepository(new RemoteIdentityRepository(con));
            Session session = jsch.getSession(user, address, 22);
            UserInfo ui = new DummyUserInfo();
            session.setUserInfo(ui);
            session.connect();
            return session;
        } catch (Exception e) {
            ExceptUtils.throwAsUnchecked(e);
            return null;
        }
    }
}
