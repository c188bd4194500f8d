/*
 * Holds property constants for organisation settings, keyed by names such as serverType,
 * serverUrl, path and projectId. SERVER_TYPE is typed by the OrgInfo.ServerType enum and the rest
 * are string properties.
 */
package com.dorsavia.changes;

import com.dorsavia.fmk2.util.cfg.EnumPty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;

public interface CH {

    public interface OrgInfo {

        /**
         * A full name is needed here because this nested OrgInfo hides the top-level
         * com.dorsavia.changes.OrgInfo.
         */
        EnumPty<com.dorsavia.changes.OrgInfo.ServerType> SERVER_TYPE = P.p("serverType")
                .from(com.dorsavia.changes.OrgInfo.ServerType.class);
        StringPty SERVER_URL = P.p("serverUrl").str();

        StringPty PATH = P.p("path").str();
        StringPty ORG = P.p("org").str();
        StringPty NAME = P.p("name").str();
        StringPty GROUP = P.p("group").str();
        StringPty PROJECT_ID = P.p("projectId").str();
        /**
         * Is given this nested OrgInfo, not the top-level interface.
         */
        Schema _SCHEMA = Schema.create(OrgInfo.class);

    }
}
