/*
 * Concrete ResourceEvent, a ListEventImpl of ResourceInfo. Its Jackson creator maps the "type" and
 * "elements" JSON properties, so events written with those fields can be read back.
 */
package com.dorsavia.soa.resfind.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.fmk2.util.evt.ListEventImpl;
import com.dorsavia.soa.resfind.ResourceEvent;
import com.dorsavia.soa.resfind.ResourceInfo;

import java.util.Collection;

public class ResourceEventImpl extends ListEventImpl<ResourceInfo> implements ResourceEvent
{
	@JsonCreator
	public ResourceEventImpl(
			@JsonProperty("type")
			ListEvent.Type type,
			@JsonProperty("elements")
			Collection<ResourceInfo> elements)
	{
		super(type, elements);
	}
}
