package com.dorsavia.util.junit;

/**
 * Tests that are ignored when running the full unit test suite.
 */
public interface IgnoredTests {

}
