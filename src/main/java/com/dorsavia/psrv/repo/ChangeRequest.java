package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;

/**
 * Represents a change request to the repository.
 */
public interface ChangeRequest extends DistribContents {

    /**
     * The (unique) id of the change request.
     */
    String getId();

    String getAuthor();

    String getEmail();

    boolean isDisabled();

    String getDisableReason();

    boolean isAllowDowngrade();

    @JsonIgnore
    File getDir();

    @JsonIgnore
    File getFile();
}
