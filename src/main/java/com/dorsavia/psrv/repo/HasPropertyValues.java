/*
 * Reads and writes property values, either as a parsed Config or as raw text, backed by a file.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;
import java.io.IOException;

public interface HasPropertyValues {

    Config getProperties();
    String getPropertiesRaw() throws IOException;
    void setProperties(Config config) throws IOException;
    @JsonIgnore File getPropertiesFile();
    void setPropertiesRaw(String v) throws IOException;
    void clearProperties();

}
