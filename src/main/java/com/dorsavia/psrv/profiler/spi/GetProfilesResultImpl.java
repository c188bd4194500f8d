/*
 * Holds a list of profile infos for a GetProfilesResult. The list given to the constructor is kept
 * and returned as is; the no-argument form starts with an empty ArrayList.
 */
package com.dorsavia.psrv.profiler.spi;

import com.dorsavia.psrv.profiler.GetProfilesResult;
import com.dorsavia.psrv.profiler.ProfileInfo;

import java.util.ArrayList;
import java.util.List;

public class GetProfilesResultImpl implements GetProfilesResult {
    private List<? extends ProfileInfo> list;

    public GetProfilesResultImpl() {
        this(new ArrayList<>());
    }

    public GetProfilesResultImpl(List<? extends ProfileInfo> list) {

        this.list = list;
    }

    @Override
    public List<? extends ProfileInfo> getProfiles() {
        return list;
    }
}
