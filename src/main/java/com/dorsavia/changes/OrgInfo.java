/*
 * Gives an organisation's repository settings: server type and URL, path, org, name, group and
 * project id. It also offers XML and Config forms and a local directory. The nested enums name
 * changelog formats and server kinds.
 */
package com.dorsavia.changes;

import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;

public interface OrgInfo {
    static enum ChangelogFormat {
        MARKDOWN, MOINMOIN
    }

    static enum ServerType {
        HTTP_SVN, GITLAB, MOCK
    }


    ServerType getServerType();

    String getOrg();

    String getName();

    String getServerUrl();

    String getPath();

    String getProjectId();

    String getGroup();
    String toXML();
    Config asConfig();

    File getDir();
}
