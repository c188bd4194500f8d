/*
 * Filter for resources. The service type and resource type, either of which may be null, choose
 * groups, while the resource name and metadata criteria are checked per resource by matches. JSON
 * is deserialized as ResourceQueryImpl.
 */
package com.dorsavia.soa.resfind;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.soa.resfind.impl.ResourceQueryImpl;

import java.util.Map;
import java.util.Objects;

@JsonDeserialize(as = ResourceQueryImpl.class)
public interface ResourceQuery
{
	String getServiceType();

	String getResourceType();

	String getResourceName();

	Map<String, String> getCriteria();

	/**
	 * Every criterion must equal the metadata value exactly, so a criterion whose value is null
	 * matches absent metadata. If a name is set, it must equal the resource id. Types are not
	 * checked here.
	 */
	default boolean matches(ResourceInfo info)
	{
		Map<String, String> criteria = getCriteria();
		if (criteria != null)
			for (Map.Entry<String, String> e : criteria.entrySet())
				if (!Objects.equals(e.getValue(), info.getMetaData(e.getKey()))) return false;
		return getResourceName() == null || Objects.equals(getResourceName(), info.getResourceId());
	}
}
