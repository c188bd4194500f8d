/*
 * No-op BugReportService. Both calls return promises that are already resolved: an empty contents
 * listing for dryRun and an empty result for getBugReport. The request and the consumer are never
 * read or written.
 */
package com.dorsavia.agent.br.spi;

import com.dorsavia.agent.br.BugReportContents;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.br.BugReportResult;
import com.dorsavia.agent.br.BugReportService;
import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.fmk2.util.Promise;

public class BugReportServiceDummy implements BugReportService
{
	@Override
	public Promise<BugReportContents> dryRun(BugReportProcess req) 
	{
		return Promise.resolvedPromise(new BugReportContentsImpl());
	}

	@Override
	public Promise<BugReportResult> getBugReport(BugReportProcess req, FileConsumer consumer) 
	{
		return Promise.resolvedPromise(new BugReportResultImpl());
	}
}
