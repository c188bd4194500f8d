/*
 * Source of long ids; how they are built depends on the implementation.
 */
package com.dorsavia.soa.util.idgen;

public interface LongIdGenerator {

	long generateId();

}
