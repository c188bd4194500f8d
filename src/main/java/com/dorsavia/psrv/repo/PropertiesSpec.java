/*
 * Pairs a properties file name with the Schema that describes its content.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.cfg.Schema;

public interface PropertiesSpec
{
	String getFileName();

	Schema getSchema();
}
