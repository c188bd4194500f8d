/*
 * Packaging options for an instance: visibility, renaming, plug defaults, instance limits and
 * module compatibility sets, plus editable descriptive text.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.psrv.repo.impl.CfgInstancePkgInfo;

import java.util.Set;

/**
 * Properties equal to their type's default are left out of JSON output.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public interface InstancePkgInfo {

    /**
     * Shared default built from a ConfigImpl with nothing set, on which freeze() is called in an
     * initializer block.
     */
    InstancePkgInfo DEFAULT=new CfgInstancePkgInfo(new ConfigImpl() {{ freeze(); }});

    InstancePkgInfo clone();
    default boolean isHidden() {return false;}
    default boolean isHiddenNodes() {return false;}
    default boolean isAllowRenaming() {return false;}
    @JsonProperty("plugByDefault") @JsonInclude  default boolean isPluggedByDefault() {return true;}
    /**
     * By default at most one instance is allowed.
     */
    default int getMaxInstances() {return 1;}
    Set<String> getIncompatibleModules();
    Set<String> getPluggedModules();
    Set<String> getUnpluggedModules();
    Config asConfig();
    String getLabel();
    String getDescription();

    String getCategory();
    void setDescription(String description);
    void setCategory(String category);
    void setLabel(String label);
    void save();
}
