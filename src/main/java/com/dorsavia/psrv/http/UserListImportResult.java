/*
 * Tallies the outcome of a bulk user import by login in five sets. The constructor seeds unchanged
 * with the existing logins; update and remove move a login out of unchanged, while add and failed
 * only record it. Every method is synchronized on the instance.
 */
package com.dorsavia.psrv.http;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class UserListImportResult {
  private final Set<String> unchanged = new HashSet<>();
  private final Set<String> failed = new HashSet<>();
  private final Set<String> added = new HashSet<>();
  private final Set<String> updated = new HashSet<>();
  private final Set<String> removed = new HashSet<>();

  public UserListImportResult(Collection<String> initialLogins) {
    // A failed update leaves its login in unchanged as well as in failed.
    unchanged.addAll(initialLogins);
  }

  public synchronized void add(String login) {
    added.add(login);
  }

  public synchronized void update(String login) {
    updated.add(login);
    unchanged.remove(login);
  }

  public synchronized void remove(String login) {
    removed.add(login);
    unchanged.remove(login);
  }

  public synchronized void failed(String login) {
    failed.add(login);
  }

  public synchronized Set<String> getAdded() {
    return added;
  }
  
  public synchronized Set<String> getUpdated() {
    return updated;
  }
  
  public synchronized Set<String> getRemoved() {
    return removed;
  }
  
  public synchronized Set<String> getUnchanged() {
    return unchanged;
  }
  
  /**
   * Failed logins come back as an array, while the other getters return the sets themselves.
   */
  public synchronized String[] getFailed() {
    return failed.toArray(new String[0]);
  }

  public synchronized int getAddedCount() {
    return added.size();
  }

  public synchronized int getUpdatedCount() {
    return updated.size();
  }

  public synchronized int getRemovedCount() {
    return removed.size();
  }

  public synchronized int getUnchangedCount() {
    return unchanged.size();
  }

  public synchronized int getFailedCount() {
    return failed.size();
  }
}
