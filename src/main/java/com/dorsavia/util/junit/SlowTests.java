package com.dorsavia.util.junit;

/**
 * Interface to tag tests that run too slowly. It is sometimes useful to disable them when running
 * "nightly builds".
 */
public interface SlowTests extends IgnoredTests {

}
