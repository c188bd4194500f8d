/*
 * Request payload naming a new group, its display label and whether it is technical.
 */
package com.dorsavia.psrv.api;

public class AddGroup {
  public String name;
  public String label;
  public boolean technical;
}
