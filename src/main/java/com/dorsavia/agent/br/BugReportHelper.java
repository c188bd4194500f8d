/*
 * Contract for building one bug report: the helper pushes each file of the report for the request
 * into the given FileConsumer.
 */
package com.dorsavia.agent.br;

public interface BugReportHelper
{
	public void genBugReport(BugReportProcess req, FileConsumer out) throws Exception;
}
