/*
 * A read-only view of totals, description and JSON form.
 */
package com.dorsavia.fmk2.util.progress;

public interface DefaultProgressMBean
{

    int getTotalSteps();

    int getCompletedSteps();

    String toJSON();

    String getDescription();
}
