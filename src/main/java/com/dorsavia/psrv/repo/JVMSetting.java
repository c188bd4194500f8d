/*
 * A named set of JVM arguments with per-JDK, per-system rules, deprecation and replacement info.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.psrv.util.ArgDeserializer;
import com.dorsavia.psrv.util.ArgSerializer;

import java.io.File;
import java.util.List;

public interface JVMSetting {
    String getId();
    String getName();
    String getDescription();
    /**
     * Arguments pass through the custom ArgSerializer and ArgDeserializer instead of a plain JSON
     * array.
     */
    @JsonSerialize(using=ArgSerializer.class)
    @JsonDeserialize(using=ArgDeserializer.class)
    List<String> getArgs();
    /**
     * Arguments chosen for a given JDK number and system name, as the implementation resolves them
     * with the rules.
     */
    List<String> getArgs(int jdk, String system);
    /**
     * Serialized under the singular name "rule".
     */
    @JsonProperty("rule")
    List<JVMSettingRule> getRules();
    boolean isApplyByDefault();
    @JsonProperty("deprecated")
    boolean isDeprecated();
    String getReplacementId();
    String getUrl();
    String toXML();
    File getDir();
}
