package com.dorsavia.soa.resfind.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.soa.resfind.ResourceQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Simple default implementation of {@link ResourceQuery} interface.
 *
 * @see ResourceQuery
 */
public class ResourceQueryImpl
        implements ResourceQuery
{
    /**
     * Only resourceName is mutable. It is set after construction through withResourceName and is
     * not a creator parameter.
     */
    private final String serviceType;
    private final String resourceType;
    private final Map<String, String> criteria;
    private String resourceName;

	/**
	 * Constructor. Useful to build query from client side.
	 * 
	 * @param serviceType Class of the service this query is related to
	 * @param resourceType specific criterion
	 * @param criteria additional request criteria
	 */
	public ResourceQueryImpl( Class<?> serviceType, String resourceType, Map<String, String> criteria )
	{
		// A null class gives a null service type instead of failing. The criteria map is stored as
		// given and may be null.
		this( serviceType!=null? serviceType.getName() : null, resourceType, criteria );
	}

	/**
	 * Constructor. Useful to build query from client side.
	 * 
     * @param serviceType Class of the service this query is related to
	 * @param resourceType specific criterion
	 * @param criteria additional request criteria
	 */
    public ResourceQueryImpl( Class<?> serviceType, String resourceType, Properties criteria )
    {
        // Unlike the Map constructor, null Properties end up as an empty map, never null.
        this( serviceType!=null? serviceType.getName() : null, resourceType, toMap(criteria) );
    }

    /**
     * Convert {@link java.util.Properties} to {@code Map<String, String>}
     * regarding only not null String key/value entries.
     * @param properties the properties to convert. If {@code null},
     *                   an empty map is returned.
     * @return map associated with the properties.
     */
    public static Map<String,String> toMap( Properties properties )
    {
        // This shared empty map cannot be modified, so callers must not write into getCriteria()
        // for such a query.
        if( properties==null )
            return Collections.emptyMap();

        HashMap<String,String> map = new HashMap<>();
        for( Map.Entry<Object,Object> e : properties.entrySet() )
        {
            // Entries whose key or value is not a String are dropped silently; for example,
            // put("port", 8080) is lost.
            if( e.getKey() instanceof String && e.getValue() instanceof String )
                map.put( (String)e.getKey(), (String)e.getValue() );
        }

        // This is a new map, so later changes to the Properties do not show through.
        return map;
    }

    /**
	 * Constructor. Useful to rebuild query from server side.
	 * 
     * @param serviceType delegates to {@link #getServiceType()}
	 * @param resourceType delegates to {@link #getResourceType()}
	 * @param criteria delegates to {@link #getCriteria()}
	 */
	@JsonCreator
	public ResourceQueryImpl(
	        @JsonProperty("serviceType") String serviceType,
            @JsonProperty("resourceType") String resourceType,
            @JsonProperty("criteria") Map<String, String> criteria )
    {
        // The map is kept by reference, so the caller's later changes to it are visible in this
        // query.
        this.serviceType = serviceType;
		this.resourceType = resourceType;
		this.criteria = criteria;
	}

    @Override
    public String getResourceName()
    {
        return resourceName;
    }

    /**
     * Jackson can fill resourceName through this setter when reading a query, because it is not a
     * creator property.
     */
    @Deprecated
    public void setResourceName(String resourceName)
    {
        withResourceName(resourceName);
    }

    /**
     * Specifies additional resource name the service has to match.
     * This method is intended to be called on client side to
     * build the query.
     * @param resourceName specific criterion (chainable)
     * @return this object
     */
    public ResourceQueryImpl withResourceName(String resourceName)
    {
        // Returns the same instance, so the query can be built in one chained expression.
        this.resourceName = resourceName;
        return this;
    }

    @Override
    public String getServiceType()
    {
        return serviceType;
    }

    @Override
	public String getResourceType() {
		return resourceType;
	}

    /** {@inheritDoc} */
    @Override
	public Map<String, String> getCriteria() {
		// Returns the stored map itself, which is null when a null Map was passed to the
		// constructor.
		return criteria;
	}

    @Override
    public String toString()
    {
        return "ResourceQueryImpl{" +
                "serviceType='" + serviceType + '\'' +
                ", resourceType='" + resourceType + '\'' +
                ", criteria=" + criteria +
                ", resourceName='" + resourceName + '\'' +
                '}';
    }
}
