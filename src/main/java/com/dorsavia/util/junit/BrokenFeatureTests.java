package com.dorsavia.util.junit;

/**
 * Tests that are supposed to pass, but actually fail. It's to be used as the functionality is
 * broken and cannot be fixed now.
 */
public interface BrokenFeatureTests extends IgnoredTests {

}
