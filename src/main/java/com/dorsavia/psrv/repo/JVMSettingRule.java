/*
 * One JVM argument rule: the lowest JDK it needs, the systems it suits, and the arguments it adds.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dorsavia.psrv.util.ArgDeserializer;
import com.dorsavia.psrv.util.ArgSerializer;

import java.util.List;
import java.util.Set;

public interface JVMSettingRule {
    int getMinJdk();
    Set<String> getCompatibleSystems();
    @JsonSerialize(using=ArgSerializer.class)
    @JsonDeserialize(using=ArgDeserializer.class)
    List<String> getArgs();
}
