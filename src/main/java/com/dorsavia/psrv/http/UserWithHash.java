/*
 * Wraps a PsrvUser through PsrvUserDelegate and adds getters that read the hash, salt and password
 * update timestamp from the user's config view, plus previous passwords via CfgUser. Admin
 * responses from the handler use this view.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.http.auth.CfgUser;
import com.dorsavia.psrv.http.auth.PreviousPassword;
import com.dorsavia.psrv.http.auth.PsrvUser;
import com.dorsavia.psrv.repo.impl.S;

import java.util.List;

public class UserWithHash extends PsrvUserDelegate {
  public UserWithHash(PsrvUser user) {
    super(user);
  }

  public String getHash() {
    return S.User.HASH.get(asConfig());
  }

  public String getSalt() {
    return S.User.SALT.get(asConfig());
  }

  public long getPasswordUpdateTimestamp() {
    return S.User.PASSWORD_UPDATE_TIMESTAMP.get(asConfig());
  }

  public List<PreviousPassword> getPreviousPasswords() {
    return CfgUser.getPreviousPasswords(this);
  }
}
