/*
 * A comparable JVM version split into major, minor and security numbers.
 */
package com.dorsavia.platforms;

public interface JVMVersion extends Comparable<JVMVersion> {
	int major();
	int minor();
	int security();
}
