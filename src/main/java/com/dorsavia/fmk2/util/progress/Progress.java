/*
 * A contract for a weighted, observable unit of progress that can be nested: DefaultProgress keeps
 * other Progress objects as its steps and sums their counts.
 */
package com.dorsavia.fmk2.util.progress;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.Promise;

public interface Progress
{

    String getDescription();

    /**
     * Example: 5 total with 3 completed gives 2; DefaultProgress sums this over its current steps.
     */
    default int getRemainingSteps()
    {
      return getTotalSteps() - getCompletedSteps();
    }

    @JsonIgnore
    String getStatus();

    int getTotalSteps();

    int getCompletedSteps();

    Progress[] getCurrentSteps();


    void addListener( ProgressEventListener listener );

    void removeListener( ProgressEventListener listener );

    boolean isComplete();


    boolean hasError();

    void append( int depth, StringBuilder s, boolean showDone );

    String getDetailedStatus( boolean showDone );

    <T> Promise<T> when(String description, Promise<T> promise);
}
