/*
 * Holds the permission record of an authenticated user, or none when built with the no-argument
 * constructor; isUser tells which.
 */
package com.dorsavia.soa.impl.ibus.srv;

import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserPerms;

public class ClientAuthInfo {

  private final UserPerms user;

  public ClientAuthInfo(UserPerms user) { this.user = user; }
  public ClientAuthInfo() {
    user = null;
  }

  public boolean isUser() {
    return user != null;
  }

  /**
   * Requires isUser to be true, and the user is looked up again by login through PermAPI.
   */
  public User getUser(PermAPI perm) {
    return perm.getUser(user.getLogin(), true).getUser();
  }

  public UserPerms getUserPerms(PermAPI perm) {
    return perm.getUser(user.getLogin(), true);
  }

  public int getUserId() {
      return user.getId();
  }
}
