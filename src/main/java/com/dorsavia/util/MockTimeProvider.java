package com.dorsavia.util;

import com.dorsavia.time.ControlledTimeProviderImpl;

/**
 * A class for testing that mocks a time provider. 
 * Using this time provider allows to test functions that can depend on the current time.
 */
public class MockTimeProvider extends ControlledTimeProviderImpl {

}
