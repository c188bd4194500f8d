/*
 * User update payload: every AddUser field plus groups to add and remove.
 */
package com.dorsavia.psrv.api;

public class UpdateUser extends AddUser {
  public String addGroups;
  public String removeGroups;
}
