/*
 * Records who an action is made on behalf of, as a login, and optionally the full User.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.MetaInfo;

public class MetaInfoImpl implements MetaInfo {

    private String onBehalf;
    private User user;

    public MetaInfoImpl() {

    }

    public MetaInfoImpl(String onBehalf) {
        this.onBehalf = onBehalf;
    }

    /**
     * The user must be non-null, and its login becomes onBehalf. The setters change each field
     * alone, so the two can later disagree.
     */
    public MetaInfoImpl(User user) {
        this.user = user;
        onBehalf = user.getLogin();
    }

    @Override
    public String getOnBehalf() {
        return onBehalf;
    }

    @Override
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setOnBehalf(String onBehalf) {
        this.onBehalf = onBehalf;
    }

}
