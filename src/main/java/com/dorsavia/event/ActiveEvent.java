package com.dorsavia.event;

/**
 * Legacy dispatch interface.
 */
@Deprecated
public interface ActiveEvent {
  /**
   * Called to have the event carry out its own handling.
   */
  void dispatch();
}
