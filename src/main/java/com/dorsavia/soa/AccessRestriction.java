package com.dorsavia.soa;

import com.dorsavia.xml.ToXML;

/**
 * Configured from container config and used during authenticate at serverside of CS to restrict access
 *
 */
public interface AccessRestriction extends ToXML {


}
