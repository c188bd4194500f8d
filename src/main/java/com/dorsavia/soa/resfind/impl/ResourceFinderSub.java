/*
 * Subscription pairing a query with its subscriber and a buffer of matching resources. Groups call
 * inspectResources to collect matching entries and then flush to deliver them as one event of the
 * given type. cancel delegates removal to the finder's queue.
 */
package com.dorsavia.soa.resfind.impl;

import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.soa.resfind.ResourceEvent;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.ResourceQuery;

import java.util.ArrayList;
import java.util.Collection;

public final class ResourceFinderSub implements Subscription
{
	private final ResourceFinderImpl rf;
	final ResourceQuery query;
	final Subscriber<ResourceEvent> subscriber;
	private final ArrayList<ResourceInfo> matching = new ArrayList<>();

	public ResourceFinderSub(ResourceFinderImpl rf, ResourceQuery query, Subscriber<ResourceEvent> subscriber)
	{
		super();
		this.rf = rf;
		this.query = query;
		this.subscriber = subscriber;
	}

	public void inspectResources(Collection<ResourceInfo> resources)
	{
		for (ResourceInfo r : resources)
			if (query.matches(r)) matching.add(r);
	}

	public void flush(ListEvent.Type type)
	{
		// Empty batches are dropped except SNAPSHOT, so a new subscriber always sees the initial
		// state. The buffer is copied before clear so the event keeps its elements.
		if (matching.size() > 0 || type == ListEvent.Type.SNAPSHOT)
		{
			subscriber.onNext(new ResourceEventImpl(type, new ArrayList<>(matching)));
			matching.clear();
		}
	}

	@Override
	public void cancel()
	{
		rf.onCancel(this);
	}
}
