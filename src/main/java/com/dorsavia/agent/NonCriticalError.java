/*
 * Declares an empty interface with no methods.
 */
package com.dorsavia.agent;

public interface NonCriticalError {
}
