/*
 * Adds a setter to HasTimeInfo so a TimeInfo can also be attached.
 */
package com.dorsavia.util.prof;

public interface SetTimeInfo extends HasTimeInfo {

    public void setTimeInfo(TimeInfo info);
}
