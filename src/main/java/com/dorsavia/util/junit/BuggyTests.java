package com.dorsavia.util.junit;

/**
 * Tests were to be used when developping, but <strong>cannot</strong> be fixed.
 */
public interface BuggyTests extends IgnoredTests {

}
