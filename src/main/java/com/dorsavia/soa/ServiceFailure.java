/*
 * Classifies a throwable into one of four failure kinds by its original cause.
 */
package com.dorsavia.soa;

import com.dorsavia.util.ExceptionUtils;

import java.security.AccessControlException;

public enum ServiceFailure {
  NO_PERMISSION( ),
  DISCONNECTED( ),
  INVALID_PROTOCOL( ),
  UNKNOWN( );

  
  /**
   * Message checks come first, so an AccessControlException saying "disconnected" gives
   * DISCONNECTED. A null message becomes "null" and matches no phrase.
   */
  public static ServiceFailure getFailure(Throwable t){
    t = ExceptionUtils.getOriginalCause(t);
    String msg = String.valueOf(t.getMessage()).toLowerCase();
    if (msg.contains("invalid protocol")) return INVALID_PROTOCOL;
    
    if (msg.contains("not connected") || msg.contains("disconnected")){ 
      return DISCONNECTED;
    }
    if (t instanceof AccessControlException) return NO_PERMISSION;
    return UNKNOWN;
  }
}
