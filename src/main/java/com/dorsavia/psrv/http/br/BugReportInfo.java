/*
 * Reply to a bug-report generation: download URL and zip file name.
 */
package com.dorsavia.psrv.http.br;

public class BugReportInfo {

    public final String url;
    public final String fileName;

    public BugReportInfo(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
    }
}
