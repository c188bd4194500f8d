/*
 * Declares the typed configuration properties: Psrv for CLI-wide settings in config.xml and
 * Profile for per-profile settings in session.xml.
 */
package com.dorsavia.psrv.cli;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.IntPty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;

public interface S {
    public static interface Psrv {
        /**
         * Selects the profile directory under CLI and defaults to "default".
         */
        public static final StringPty PROFILE_NAME = P.p("profileName").def("default").str();
        Schema _SCHEMA = Schema.create(Psrv.class);
    }
    public static interface Profile {
        StringPty HOST = P.p("host").str();
        IntPty PORT = P.p("port").def("8085").num();
        BoolPty USE_HTTPS = P.p("useHttps").def("false").bool();
        StringPty SESSION_TOKEN = P.p("sessionToken").str();
        StringPty SETUP = P.p("setup").str();

        /**
         * Lets PsrvProfile.getProperty look up properties by name.
         */
        Schema  _SCHEMA = Schema.create(Profile.class);
    }
}
