/*
 * Wraps the list of profile records found for a query; Jackson deserializes it as
 * GetProfilesResultImpl.
 */
package com.dorsavia.psrv.profiler;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.psrv.profiler.spi.GetProfilesResultImpl;

import java.util.List;

@JsonDeserialize(as=GetProfilesResultImpl.class)
public interface GetProfilesResult {
    List<? extends ProfileInfo> getProfiles();
}
