/*
 * Provides the server-side bus link: it wraps an ibus Server and a SOABus and serves the
 * ContextServerLink operations, nearly all by delegating to SOABus. It starts connected through
 * the server's local client and keeps its own admin id and standby-failover supplier. On dispose
 * it releases the base link first, then the server and bus. The static makeServer creates the
 * SOABus for a context that has no link yet and registers the user-auth service.
 */
package com.dorsavia.soa.impl.ibus.srv;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.ibus.srv.Server;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.auth.user.impl.UserAuthServiceImpl;
import com.dorsavia.soa.fileslice.FileSlice;
import com.dorsavia.soa.fileslice.GetFileSlice;
import com.dorsavia.soa.impl.ContextServerLink;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.SOAServerListener;
import com.dorsavia.soa.impl.ibus.AuthToken;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.proto.dto.ClientRuns;
import com.dorsavia.util.Dispose;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class ServerIbusLink extends IbusLink implements ContextServerLink {

  private final SOABus soaBus;
  private final Server srv;
  private int adminId;

  /**
   * Reports no standby failover until a supplier is set; the supplier is asked on each
   * isStandbyFailover call, not cached.
   */
  private BooleanSupplier standbyFailover = () -> false;

  public ServerIbusLink(SOABus soaBus, Server srv, SOAContextImpl ctx) {
    // The link talks through the server's local client and is marked connected at once, so
    // isConnected holds from construction.
    super(true,
        srv.getLocalClient(true),
        null,
        ctx);
    this.soaBus = soaBus;
    this.srv = srv;
    this.connected = true;
  }

  @Override
  public Promise<String> broadcast(ServiceInfo info) {
    // Both checks throw before anything reaches the bus. On success the returned promise is
    // already resolved with an empty string rather than waiting for a reply.
    if (!isConnected()) throw new RuntimeException("Not connected while broadcasting " + info);
    if (ctx.getProcessInfo() == null)
      throw new IllegalStateException("Trying to broadcast service without ProcessInfo");

    soaBus.broadcast(info);
    return Promise.resolvedPromise("");
  }

  @Override
  public String generateAuthToken(String processId, HostInfo host, long maxAge) {
    // Allowed only on a server link. SOABus first checks that the process is not connected, and
    // the last argument to generateAuthToken is null here.
    if (!isServer())
      throw new IllegalStateException();
    soaBus.checkProcessNotConnected(processId);
    return soaBus.generateAuthToken(processId, host, maxAge, null);
  }

  @Override
  public void setPersistence(File dir) {
    soaBus.setPersistence(dir);
  }

  @Override
  public void setMustAuthenticate(boolean b) {
    if (!isServer())
      throw new IllegalStateException();
    soaBus.setMustAuthenticate(b);
  }

  @Override
  public void setProcessHostMapping(Map<String, String> mapping) {
    soaBus.setAllowedProcessHostMapping(mapping);
  }

  @Override
  public void addListener(SOAServerListener listener) {
    soaBus.addListener(listener);
  }

  public void setAdminId(int id) {
    this.adminId = id;
  }

  @Override
  public int getAdminId() {
    return adminId;
  }

  public Promise<FileSlice> getFileSlice(GetFileSlice gfs) {
    return soaBus.getFileSlice(gfs);
  }

  public Promise<ClientRuns> getRuns(String processId, int maxEntries) {
    return soaBus.getRuns(processId, maxEntries);
  }

  public InputStream openLog(String processId, String logFile) {
    return soaBus.openLog(processId, logFile);
  }

  public Promise<List<String>> getClientFileList(String processId) {
    return soaBus.getClientFileList(processId);
  }

  public void killClient(String processId) {
    soaBus.killClient(processId);
  }

  public void clientThreadDump(String processId) {
    // The flag is true here and false in logThreadDump, the only difference between the two calls.
    soaBus.threadDump(processId, true);
  }

  public void logThreadDump(String processId) {
    soaBus.threadDump(processId, false);
  }

  @Override
  public boolean isProcessConnected(String processId) {
    return soaBus.hasSession(processId);
  }

  @Override
  public void setStandbyFailover(BooleanSupplier standbyFailover) {
    // A null supplier is rejected, so the default can be replaced but never cleared.
    Objects.requireNonNull(standbyFailover);
    this.standbyFailover = standbyFailover;
  }

  public void setAuthTokenListener(Consumer<AuthToken> l) {
    soaBus.setAuthTokenListener(l);
  }

  public Collection<AuthToken> getAuthTokens() {
    return soaBus.getAuthTokens();
  }

  @Override
  public boolean isStandbyFailover() {
    return standbyFailover.getAsBoolean();
  }

  @Override
  public void activate(String processId) {
    soaBus.activate(processId);
  }

  @Override
  public void addLoginData(String key, Object data) {
    soaBus.addLoginData(key, data);
  }

  @Override
  public void setPasswordTokenMaxAge(long maxAge) {
    soaBus.setTokenMaxAge(maxAge);
  }

  public static void makeServer(SOAContextImpl ctx) throws Exception {
    makeServer(ctx, new Properties());
  }

  public static void makeServer(SOAContextImpl ctx, Properties info) throws Exception {
    // Precondition: the context has no link yet, otherwise this throws IllegalStateException.
    if(ctx.getLink() != null) {
      throw new IllegalStateException();
    }
    // The SOABus is built from the context and properties and is not stored here; the user-auth
    // service is registered afterwards with a null second argument.
    new SOABus(ctx, info);
    ctx.registerService(new UserAuthServiceImpl(ctx, null));
  }

  @Override
  public void dispose() throws Exception {
    super.dispose();
    Dispose.dispose(srv, soaBus);
  }

  public void replaceAuthTokens(Collection<AuthToken> authTokens) {
    soaBus.replaceAuthTokens(authTokens);
  }

  public void replaceAuthToken(AuthToken authToken) {
    soaBus.replaceAuthToken(authToken);
  }

  public void setTimeout(long timeout) {
    soaBus.setTimeout(timeout);
  }

  public SOABus getSoaBus() {
    return soaBus;
  }

  @Override
  public int getAdminBinId() {
    // Reads the id of the SOABus admin bin, which is separate from the adminId field set through
    // setAdminId.
    return soaBus.getAdminBin().getId();
  }

  @Override
  public int getServerVersion() {
    return soaBus.getProtocolVersion();
  }
}
