/*
 * Builds a JGit SSH session factory on top of JSch. It picks authentication from an explicit
 * private key file if one is given, else from a running SSH agent that holds at least one
 * identity, else from whatever the OpenSSH config supplies. Before each session connects, it reads
 * the host's entries from the known-hosts repository and restricts the offered server host key
 * algorithms to the types already stored, so the server presents a key that can be checked. When
 * the config-based session creation throws, it retries with an empty host config.
 */
package com.dorsavia.psrv.util.ssh;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.IdentityRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.agentproxy.AgentProxyException;
import com.jcraft.jsch.agentproxy.Connector;
import com.jcraft.jsch.agentproxy.RemoteIdentityRepository;
import com.jcraft.jsch.agentproxy.USocketFactory;
import com.jcraft.jsch.agentproxy.connector.SSHAgentConnector;
import com.jcraft.jsch.agentproxy.usocket.NCUSocketFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.util.FS;

public class SSHUtil {
    private static final Log log = Logging.get(SSHUtil.class);

    /**
     * privateKeyPath may be null; then the agent or the OpenSSH config decides the identity. Each
     * call returns a new factory that captures its own key path.
     */
    public static SshSessionFactory createSshSessionFactory(final String privateKeyPath) {
        return new JschConfigSessionFactory() {
            @Override
            protected void configure(OpenSshConfig.Host host, Session session) {
                correctKeyType(session, host.getHostName(), host.getPort());
            }

            @Override
            protected Session createSession(OpenSshConfig.Host hc, String user, String host, int port,
                    FS fs) throws JSchException {
                try {
                    return super.createSession(hc, user, host, port, fs);
                } catch (Exception e) {
                    // Any exception from the config-based path, JSchException included, is logged
                    // and the session is retried through getJSch with a blank OpenSshConfig.Host,
                    // so entries from the config file do not shape this retry.
                    log.info("Fallback with default host config, recover from: " + e);
                    return getJSch(new OpenSshConfig.Host(), fs).getSession(user, host, port);
                }
            }

            @Override
            protected JSch createDefaultJSch(FS fs) throws JSchException {
                JSch jsch = super.createDefaultJSch(fs);
                IdentityRepository identityRepository = null;
                // An explicit key path wins over the agent; the agent is only probed when no path
                // is given.
                if (privateKeyPath != null) {
                    log.info("Using private key at path: %s", privateKeyPath);
                    jsch.addIdentity(privateKeyPath);
                } else if (SSHAgentConnector.isConnectorAvailable()) {
                    log.info("SSH Agent available");
                    try {
                        USocketFactory usf = new NCUSocketFactory();
                        Connector con = new SSHAgentConnector(usf);
                        identityRepository = new RemoteIdentityRepository(con);
                        // An agent holding no keys is dropped so JSch keeps its default identities
                        // instead of being handed an empty repository.
                        if (identityRepository.getIdentities().isEmpty()) {
                            log.warn("No identities found in SSH Agent, ignoring agent...");
                            identityRepository = null;
                        }
                    } catch (AgentProxyException e) {
                        log.error(e);
                    }
                } else {
                    log.info("SSH Agent NOT available. Hoping .ssh/config references an IdentityFile");
                }

                if (identityRepository != null) {
                    // JSch.setConfig is static, so restricting authentication to publickey here
                    // changes it for every JSch session in the JVM, not only this one.
                    JSch.setConfig("PreferredAuthentications", "publickey");
                    jsch.setIdentityRepository(identityRepository);
                }

                return jsch;
            }
        };
    }

    private static void correctKeyType(Session session, String address, int port) {
        Collection<String> types = findKeyTypes(session.getHostKeyRepository(), address, port);
        if (!types.isEmpty()) {
            // Example: known hosts hold an ssh-ed25519 and an ecdsa-sha2-nistp256 key for the
            // host, so server_host_key becomes both names joined by a comma, in an order the
            // HashSet leaves undefined. With no entry, the JSch default list stays.
            session.setConfig("server_host_key", String.join(",", types));
        }
    }

    private static Collection<String> findKeyTypes(HostKeyRepository repository, String target, int port) {
        // Keys for a non-standard port are stored in known_hosts under the bracketed form, e.g.
        // "[name]:2222", so that form is tried first. The bare name, which is how port 22 entries
        // are stored, comes second.
        Collection<String> types = getTypes(repository, String.format("[%s]:%d", target, port));
        if (!types.isEmpty()) {
            return types;
        }
        return getTypes(repository, target);
    }

    private static Collection<String> getTypes(HostKeyRepository repository, String target) {
        // A null type asks for keys of every type; duplicate types collapse in the set.
        HostKey[] hks = repository.getHostKey(target, null);
        if (hks == null || hks.length == 0) {
            return Collections.emptyList();
        }
        Set<String> result = new HashSet<>();
        for (HostKey hk : hks) {
            result.add(hk.getType());
        }
        return result;
    }
}
