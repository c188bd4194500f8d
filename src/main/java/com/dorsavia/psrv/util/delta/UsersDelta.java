/*
 * Collects the users that are new or changed in after compared with before, plus the ids of users
 * in before that after no longer has.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.psrv.http.auth.AuthManager;
import com.dorsavia.psrv.http.auth.PsrvUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UsersDelta {

  private final List<UserDelta> updated = new ArrayList<>();
  private final List<String> deleted = new ArrayList<>();

  UsersDelta(AuthManager before, AuthManager after, GenOptions opt) {
    Collection<PsrvUser> users = after.getUsers();
    for (PsrvUser user : users) {
      final PsrvUser previous = before.getUser(user.getLogin(), false);
      UserDelta diff = new UserDelta(previous, user, opt);
      // An existing user with no property change is skipped, but a new user is always kept, even
      // with an empty delta.
      if (!diff.isChanged() && !diff.isNew())
        continue;
      updated.add(diff);
    }
    // deleted
    for (PsrvUser previous : before.getUsers()) {
      if( after.getUser(previous.getId(),false)==null )
        deleted.add(previous.getId());
    }

  }

  public boolean isChanged() {
    return !updated.isEmpty() || !deleted.isEmpty();
  }

  public List<UserDelta> getUpdated() {
    return updated;
  }

  public List<String> getDeleted() {
    return deleted;
  }
}
