/*
 * Reports the outcome of a publish as a count of failed entries.
 */
package com.dorsavia.soa.resfind;

public interface PublishStatus
{
	int getNumberOfFailures();
}
