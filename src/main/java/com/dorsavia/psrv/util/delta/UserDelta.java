/*
 * Builds the property delta of one user between two states, either of which may be null for a new
 * or removed user. Both configs are cloned and given a shared user schema that is extended with a
 * locked property defaulting to "false". Login, the password-update timestamp, previous passwords
 * and the caller's ignored properties are left out of the comparison.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.StringPty;
import com.dorsavia.psrv.http.auth.PsrvUser;
import com.dorsavia.psrv.repo.impl.S;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class UserDelta {

  private static final List<String> IGNORED_PROPS = Arrays.asList(S.User.LOGIN.getName(), S.User.PASSWORD_UPDATE_TIMESTAMP.getName(), S.User.previousPassword._SCHEMA.getName());

  private final String login;
  private final boolean isNew;
  private final ConfigDelta delta;
  private static final Schema USER_SCHEMA = S.User._SCHEMA.clone();

  static {
    SchemaImpl s = (SchemaImpl) USER_SCHEMA;
    StringPty locked = P.p("locked").def("false").str();
    s.addProperty(locked);
  }

  public UserDelta(PsrvUser before, PsrvUser after, GenOptions opt) {
    // At least one of before and after must be non-null, since the login comes from whichever side
    // exists.
    this.login = after != null ? after.getLogin() : before.getLogin();
    this.isNew = before == null;
    Config beforeConfig = before != null ? before.asConfig().clone() : null;
    Config afterConfig = after != null ? after.asConfig().clone() : null;
    if (afterConfig != null)
      afterConfig.setSchema(USER_SCHEMA);
    if (beforeConfig != null)
      beforeConfig.setSchema(USER_SCHEMA);
    // Defaults are filled only when both sides exist, so an unset property and one holding its
    // default compare equal.
    if (afterConfig != null && beforeConfig != null) {
      setDefaults(beforeConfig);
      setDefaults(afterConfig);
    }
    HashSet<String> ignored = new HashSet<>(opt.ignoredProperties);
    ignored.addAll(IGNORED_PROPS);
    this.delta = new ConfigDelta(beforeConfig, afterConfig, ignored);
  }

  private static void setDefaults(Config cfg) {
    USER_SCHEMA.fillDefaults(cfg);
    // An empty permission list is removed so that it compares equal to a user with no permissions
    // entry at all.
    if (S.User.PERMISSIONS.getList(cfg).isEmpty())
      S.User.PERMISSIONS.remove(cfg);
  }

  public ConfigDelta getDelta() {
    return delta;
  }

  public boolean isNew() {
    return isNew;
  }

  public boolean isChanged() {
    return delta.isChanged();
  }

  public String getLogin() {
    return login;
  }
}
