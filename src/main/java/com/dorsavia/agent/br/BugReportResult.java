/*
 * Marker type for the outcome of a bug report run; it declares no members.
 */
package com.dorsavia.agent.br;

public interface BugReportResult 
{
	

}
