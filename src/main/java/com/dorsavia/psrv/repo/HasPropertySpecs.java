/*
 * Access to a property specification, the file that backs it, and a way to replace its
 * definitions.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Property;

import java.io.File;

public interface HasPropertySpecs {
    PropertiesSpec getPropertiesSpec();
    void setPropertyDefinitions(Iterable<Property> propertyDefinitions);
    @JsonIgnore File getPropertiesSpecFile();
}
