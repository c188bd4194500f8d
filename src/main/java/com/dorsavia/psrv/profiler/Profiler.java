/*
 * Asynchronous profiling operations, each returning a Promise: start, stop, delete, fetch a file
 * and list profiles.
 */
package com.dorsavia.psrv.profiler;

import com.dorsavia.fmk2.util.Promise;

public interface Profiler {

    Promise<ProfileInfo> startProfile(ProfileCommand pi);

    Promise<ProfileInfo> stopProfile(ProfileInfo info);

    Promise<ProfileInfo> deleteProfile(ProfileInfo profile);

    Promise<GetFileResult> getFile(GetFile query);

    Promise<GetProfilesResult> getProfiles(GetProfiles query);

}
