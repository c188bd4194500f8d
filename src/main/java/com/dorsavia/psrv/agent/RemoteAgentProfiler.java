/*
 * Implements the Profiler operations by forwarding each one to a BusAgentSession as a JSON query
 * and returning its promise. Each call sends its argument as the request body and names the class
 * the response is decoded into. The session is the only state kept.
 */
package com.dorsavia.psrv.agent;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.psrv.profiler.GetFile;
import com.dorsavia.psrv.profiler.GetFileResult;
import com.dorsavia.psrv.profiler.GetProfiles;
import com.dorsavia.psrv.profiler.GetProfilesResult;
import com.dorsavia.psrv.profiler.ProfileCommand;
import com.dorsavia.psrv.profiler.ProfileInfo;
import com.dorsavia.psrv.profiler.Profiler;

public class RemoteAgentProfiler implements Profiler {

    private final BusAgentSession agent;

    RemoteAgentProfiler(BusAgentSession agent) {

        this.agent = agent;
    }

    @Override
    public Promise<ProfileInfo> startProfile(ProfileCommand command) {
        return agent.jsonQuery("startProfile", command, ProfileInfo.class);
    }

    @Override
    public Promise<GetProfilesResult> getProfiles(GetProfiles query) {
        return agent.jsonQuery("getProfiles", query, GetProfilesResult.class);
    }

    @Override
    public Promise<ProfileInfo> stopProfile(ProfileInfo profile) {
        return agent.jsonQuery("stopProfile", profile, ProfileInfo.class);
    }

    @Override
    public Promise<ProfileInfo> deleteProfile(ProfileInfo profile) {
        return agent.jsonQuery("deleteProfile", profile, ProfileInfo.class);
    }

    @Override
    public Promise<GetFileResult> getFile(GetFile query) {
        // Sent as getProfileFile, whereas the other four calls reuse their own method name.
        return agent.jsonQuery("getProfileFile", query, GetFileResult.class);
    }
}
