/*
 * Request payload carrying a user's login, credential fields, group names in one string, account
 * flags, failed login count and password update time.
 */
package com.dorsavia.psrv.api;

public class AddUser {
  public String login;
  public String password;
  public String salt;
  public String hash;
  public String groupNames;
  public boolean technical;
  public boolean blocked;
  public boolean inactive;
  public long passwordUpdateTimestamp;
  public long failedLoginCount;
  public String authentication;
}
