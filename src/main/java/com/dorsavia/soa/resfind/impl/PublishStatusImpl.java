/*
 * PublishStatus holding a failure count, with a Jackson creator so it can be rebuilt from a JSON
 * numberOfFailures field.
 */
package com.dorsavia.soa.resfind.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.soa.resfind.PublishStatus;

public class PublishStatusImpl implements PublishStatus
{
	private int numberOfFailures;

	@JsonCreator
	public PublishStatusImpl(
			@JsonProperty("numberOfFailures")
			int numberOfFailures)
	{
		this.numberOfFailures = numberOfFailures;
	}

	@Override
	public int getNumberOfFailures()
	{
		return numberOfFailures;
	}
}
