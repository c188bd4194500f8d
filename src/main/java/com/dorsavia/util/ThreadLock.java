package com.dorsavia.util;

/**
 * Simple class to jail a monitor to a given thread.
 * 
 */
public class ThreadLock {

  private Thread thread;
  private Object secret;

  /**
   * Attach this monitor to a given thread.
   * 
   * @param t the thread to attach
   */
  public void attach(Thread t, Object secret) {
    // Attaching twice throws, even for the same thread.
    if (t == null)
      throw new NullPointerException();
    if (thread != null)
      throw new IllegalStateException("Already attached");
    checkSecret(secret);
    this.secret = secret;
    this.thread = t;
  }

  /**
   * Detach this monitor from its owner thread.
   */
  public void detach(Object secret) {
    if (thread == null)
      throw new IllegalStateException("Not attached");
    checkSecret(secret);
    thread = null;
  }

  /**
   * Check that the method is being invoked from the right thread.
   */
  public void check() {
    // When not attached, any thread passes.
    if (thread != null && Thread.currentThread() != thread)
      throw new IllegalStateException("Invoked from invalid thread: '" + Thread.currentThread().getName() + "' instead of '"
          + thread.getName() + "'");
  }

  private void checkSecret(Object secret) {
    // Secrets are compared by reference; no stored secret accepts any value.
    if (this.secret != null && this.secret != secret)
      throw new IllegalArgumentException("Invalid secret");
  }
}
