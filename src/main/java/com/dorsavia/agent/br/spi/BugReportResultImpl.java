/*
 * Empty result that BugReportServiceDummy returns; it carries no data.
 */
package com.dorsavia.agent.br.spi;

import com.dorsavia.agent.br.BugReportResult;

public class BugReportResultImpl implements BugReportResult
{
}
