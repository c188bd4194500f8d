/*
 * Sends an UpdatePassword request over the bus link and exposes the result as a promise of the
 * updated user. The constructor builds the request from the login and both passwords, clears the
 * caller's arrays and applies the auth timeout. exec then sends it, and the response, timeout and
 * error callbacks settle the promise.
 */
package com.dorsavia.soa.impl.ibus.link.req;

import com.dorsavia.TimeoutException;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.UserImpl;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.impl.ibus.util.XMLRequest;

import java.util.Arrays;

public class UpdatePassXML extends AbstractLinkRequest {

  private static final Log log = Logging.get(UpdatePassXML.class);
  private final PromiseImpl<User> promise = new PromiseImpl<>();

  public UpdatePassXML(SOAContextImpl ctx, int adminId, String login,
                       char[] oldPassword, char[] newPassword) {
    super(ctx, adminId, XMLRequest.req("UpdatePassword",
            "login", login,
            "oldPassword", new String(oldPassword),
            "newPassword", new String(newPassword)));
    // The password text has already been copied into the request, so the caller's arrays are
    // filled with zeros here and hold nothing usable after construction.
    Arrays.fill(oldPassword, (char) 0);
    Arrays.fill(newPassword, (char) 0);
    setTimeout(ctx.getAuthTimeout());
  }

  @Override
  public void onResponse(byte[] msg, int off, int len, boolean lastMsg) throws Exception {
    if (log.isDebugEnabled()) log.debug("Received response to auth request");
    // The reply is read as JSON into UserImpl, and a parse failure is thrown out of this callback.
    promise.resolve(JsonUtils.MAPPER.readValue(msg, off, len, UserImpl.class));
  }

  @Override
  public void onTimeout() {
    log.warn("UpdatePassword request timed out");
    promise.tryReject(new TimeoutException("Authentication request timed out"));
  }

  @Override
  public void onError(Exception error) throws Exception {
    if (log.isDebugEnabled()) log.debug("Received auth error: " + error, error);
    promise.tryReject(error);
  }

  public Promise<User> exec() {
    IbusLink link = (IbusLink) ctx.getLink();
    if (link.isConnected()) {
      link.getBus().sendAsyncRequest(this);
    } else {
      // When the link is down the request is never sent and the returned promise is already
      // rejected.
      promise.tryReject(new IllegalStateException("Link is not connected"));
    }
    return promise;
  }
}
