package com.dorsavia.util.junit;

/**
 * Test that <em>will</em> pass when the functionality is ready. A common case are tests that are
 * written first to "drive" the implementation anyway.
 */
public interface MissingFeatureTests extends IgnoredTests {

}
