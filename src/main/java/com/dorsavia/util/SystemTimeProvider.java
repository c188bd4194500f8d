package com.dorsavia.util;

import com.dorsavia.time.SystemClockTimeProvider;

/**
 * {@link TimeProvider} based on the system clock.
 * 
 */
public class SystemTimeProvider extends SystemClockTimeProvider {

}
