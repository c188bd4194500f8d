/*
 * Change request whose id, author, email, disable flag and reason, and downgrade permission are
 * all read from its config, while its location is the directory it was loaded from.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.ChangeRequest;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.CfgDistribContents;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;

public class FSChangeRequest extends CfgDistribContents implements ChangeRequest {
    private final File dir;

    public FSChangeRequest( File dir, Config cfg, Repository repo ) {
        super( cfg, repo );
        this.dir = dir;
    }

    @Override
    public String getId() {
        return S.ChangeRequest.ID.get( cfg );
    }

    @Override
    public String getAuthor() {
        return S.ChangeRequest.AUTHOR.get( cfg );
    }

    @Override
    public String getEmail() {
        return S.ChangeRequest.EMAIL.get( cfg );
    }

    @Override
    public boolean isDisabled() {
        return S.ChangeRequest.DISABLED.getBool( cfg );
    }

    @Override
    public String getDisableReason() {
        return S.ChangeRequest.DISABLE_REASON.get( cfg );
    }

    @Override
    public boolean isAllowDowngrade() {
        return S.ChangeRequest.ALLOW_DOWNGRADE.getBool( cfg );
    }

    @Override
    public File getDir() {
        return dir;
    }

    @Override
    public File getFile() {
        // Always "ChangeRequest.xml" inside the directory, the same file name FS.changes
        // configures.
        return new File( dir, "ChangeRequest.xml" );
    }

    @Override
    public String toXML() {
        // Uses the "ChangeRequest" root tag, matching the one FS.changes sets for this collection.
        return cfg.toXML( "ChangeRequest" );
    }
}
