/*
 * Asynchronous entry points: dryRun lists what a report would contain, and getBugReport sends the
 * report's files to the given consumer.
 */
package com.dorsavia.agent.br;

import com.dorsavia.fmk2.util.Promise;

public interface BugReportService
{
	public Promise<BugReportContents> dryRun(BugReportProcess req);
	public Promise<BugReportResult> getBugReport(BugReportProcess req, FileConsumer out);
}
