/*
 * Exposes an object's FileManager, plus convenience listings of its files.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

public interface HasFileManager {
    @JsonIgnore FileManager getFileManager();
    /**
     * Only own, non-inherited paths; excluded from JSON.
     */
    @JsonIgnore default Collection<String> getFiles() {return getFileManager().listPaths(false);}
    /**
     * Serialized as "files", including inherited files with their inherited flag.
     */
    @JsonProperty("files") default Collection<FileDesc> getFileDesc() {return getFileManager().listFiles(true);}
}
