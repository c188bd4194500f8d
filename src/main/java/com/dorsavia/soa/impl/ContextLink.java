package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.netutils.tcp.mplex.AcceptorService;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.soa.FrontEndInfo;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.ResetPasswordResponse;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.User;
import com.dorsavia.util.Disposeable;

import java.io.File;
import java.util.Properties;

/**
 * Link between this process and the context. It is Disposeable, so whoever holds it must release
 * it.
 */
public interface ContextLink extends Disposeable {
    /**
     * Broadcast a service.
     *
     * @param info information about the service.
     * @return a promise. Upon broadcast, it will provide assigned service serviceId.
     */
    Promise<String> broadcast(ServiceInfo info);
    /**
     * Resolves later to the ServiceInfo for the given type and name. The wait limit is given in
     * milliseconds.
     */
    Promise<ServiceInfo> requireService(String type, String name, long allowedWaitingTimeMs);
    /**
     * Resolves later to the access data for the given service through the given front end.
     */
    Promise<ServiceAccessInfo> requestServiceAccess(ServiceInfo info, FrontEndInfo frontEnd);

    /**
     * Connect to the server and perform startup sequence.
     *
     * @throws ConnectionException in case of connection error.
     */
    void connect() throws ConnectionException;

    /**
     * Write process info.
     */
    void publishProcessInfo();

    /**
     * Enable remote control.
     * @param authToken a file to read the authentication token from.
     * 
     * @deprecated
     *
     */
    @Deprecated
    void enableRemoteControl(File authToken);

    /**
     * Looks up one service type. locateAll below takes no type.
     */
    void locate(String type);

    void locateAll();

    /**
     * Role queries for this side of the link.
     */
    boolean isClient();
    boolean isServer();

    /**
     * Unlike connect, this declares no checked exception.
     */
    void disconnect();

    /**
     * Authenticate user.
     * @param user the user name.
     * @param pwd the password
     * @return a promise of a user instance.
     */
    Promise<User> authenticateUser(String user, char[] pwd);

    /**
     * Send reset password email.
     * @param email the email address to send the reset link to
     * @return a promise of the reset password response
     */
    Promise<ResetPasswordResponse> sendResetPassword(String email);

    /**
     * Check if a user can reset his password
     * @return a promise of true if password reset is activated
     */
    Promise<Boolean> isResetPasswordActivated();

    /**
     * Takes a char array, like authenticateUser, so callers can clear the password after use.
     */
    Promise<User> checkPassword(char[] pwd);

    /**
     * Update user password
     * @param oldPwd the user previous password or null if a token is used
     * @param newPwd the new user password
     * @return the user
     */
    Promise<User> updatePassword(String userName, char[] oldPwd, char[] newPwd);

    /**
     * Try to authenticate with a token.
     * @param token the password token
     * @return a promise of the authentication result.
     */
    Promise<String> authenticateWithToken(String token);

    /**
     * Resolves to a String for the given service info, like broadcast.
     */
    Promise<String> preRegister(ServiceInfo info);

    /**
     * Publish a description of a host.
     * @param info the host information.
     */
    void publishHost(HostInfo info);

    /**
     * Publish the primary-backup failover configuration.
     * @param info the failover configuration info.
     */
    void publishFailover(FailoverInfo info);
    /**
     * Takes failover settings as Properties, whereas publishFailover takes a FailoverInfo.
     */
    void installFailover(Properties props);

    /**
     * Retrieve login data previously posted with {@link ContextServerLink#addLoginData(String, Object)} (client side view).
     * @param key key for the data.
     * @return the data.
     */
    Object getLoginData(String key);

    /**
     * Can throw any Exception, so callers must handle or propagate it.
     */
    void triggerInitiate(AcceptorService.Initiate i) throws Exception;

    /**
     * Install a callback to run when context is authenticated.
     *
     * @param action the action to run.
     */
    void whenAuthenticated(Runnable action);

    /**
     * Install a callback to run when context authentication is lost.
     *
     * @param onAuthenticationLost the action to run.
     */
	void whenAuthenticationLost(Runnable onAuthenticationLost);

    /**
     * @return true if the context is authenticated
     */
	boolean isAuthenticated();

}
