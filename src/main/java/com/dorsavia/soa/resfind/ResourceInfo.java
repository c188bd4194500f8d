/*
 * Describes one published resource by its service and resource identity plus string metadata.
 * getKey joins the four identity parts into the key that ResourceGroup uses to tell inserts from
 * updates.
 */
package com.dorsavia.soa.resfind;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

/**
 * a resource is identified through the following tuple:
 * <pre> serviceType::serviceId/resourceType::resourceId</pre>
 *
 */
public interface ResourceInfo
{
	String getServiceType();

	String getServiceId();

	String getResourceType();

	String getResourceId();

	Map<String, String> getMetaData();

	default String getMetaData(String key)
	{
		return getMetaData().get(key);
	}

	default boolean hasMetaData(String key)
	{
		return getMetaData().containsKey(key);
	}

	/**
	 * The key is derived, so it is excluded from JSON. For example, service type svc, service id
	 * a, resource type db and resource id b give "svc::a/db::b".
	 */
	@JsonIgnore
	default String getKey()
	{
		return getServiceType() + "::" + getServiceId() + "/" + getResourceType() + "::" + getResourceId();
	}
}
