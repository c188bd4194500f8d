/*
 * Lets an object expose the TimeInfo it carries.
 */
package com.dorsavia.util.prof;

public interface HasTimeInfo {

    public TimeInfo getTimeInfo();
}
