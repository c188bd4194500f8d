/*
 * Declares four string properties named login, password, oldPassword and operation, together with
 * a schema created from this interface's class.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;

public interface S {
    public static final StringPty LOGIN = P.p("login").str();
    public static final StringPty PASSWORD = P.p("password").str();
    public static final StringPty OLD_PASSWORD = P.p("oldPassword").str();
    public static final StringPty OPERATION = P.p("operation").str();

    public static final Schema _SCHEMA = Schema.create(S.class);
}
