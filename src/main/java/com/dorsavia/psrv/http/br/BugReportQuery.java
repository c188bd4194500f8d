/*
 * JSON body of the bug-report endpoints, with unknown properties ignored. The handler mutates it
 * in place: hidePasswords may be forced, processes is replaced by per-host requests, and
 * maxUncompressedSize gets a default.
 */
package com.dorsavia.psrv.http.br;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dorsavia.agent.br.BugReportProcess;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BugReportQuery  {
    public List<BugReportProcess> processes = new ArrayList<>();
    public boolean fullHistory;
    public boolean includeEnv = true;
    public boolean includeRepo;
    public boolean hidePasswords = true;
    public String maxUncompressedSize;
    /**
     * Only a progress denominator; zero or less turns off the zipping progress activity.
     */
    public long expectedDataSize;
    public String suffix;

    public boolean exportSoaUsers=true;
    public boolean includeExtDeps = false;
    public boolean includeAudit = true;
}
