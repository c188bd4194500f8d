/*
 * A leaf step of fixed weight that reports no completed units, no status and no children. It keeps
 * completion and error only in its own fields and drops every listener. A parent DefaultProgress
 * therefore never hears of its completion through onProgress; the parent counts it by which list
 * holds it, and is told through its own complete or step calls.
 */
package com.dorsavia.fmk2.util.progress;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Check;

/**
 * Basic progress step.
 */
public class SingleStep implements Progress
{

    private static final Log log = Logging.get(SingleStep.class);

    /**
     * Protected so that ActiveStep.rename can replace it.
     */
    protected String description;

    private final int weight;

    /**
     * A plain field with no locking or volatile.
     */
    private boolean complete;

    private Throwable error;

    public SingleStep(String description, int weight)
    {
        this.description = description;
        this.weight = weight;
    }

    @Override
    public String getStatus()
    {
        return null;
    }

    @Override
    public String getDetailedStatus( boolean showDone )
    {
        return null;
    }

    @Override
    public <T> Promise<T> when(String step, Promise<T> promise)
    {
        return promise;
    }

    @Override
    public int getTotalSteps()
    {
        return weight;
    }

    /**
     * Stays 0 even after complete(), so a parent counts 0 while the step is current and its full
     * weight only once it is in completed.
     */
    @Override
    public int getCompletedSteps()
    {
        return 0;
    }

    @Override
    public Progress[] getCurrentSteps()
    {
        return new Progress[0];
    }

    /**
     * The listener is dropped, so no event from this step ever reaches a parent.
     */
    @Override
    public void addListener( ProgressEventListener listener )
    {
    }

    @Override
    public void removeListener( ProgressEventListener listener )
    {
    }


    /**
     * Only sets the flag and logs; it does not move the step in any parent's lists.
     */
    public void complete()
    {
        complete = true;
        log.info("(DONE) " + getDescription());
    }

    public void fail( Throwable error )
    {
        this.error = Check.notNull(error);
    }


    @Override
    public boolean hasError()
    {
        return error != null;
    }

    /**
     * Writes the description alone, with no count and no line break.
     */
    @Override
    public void append( int depth, StringBuilder s, boolean showDone )
    {
        s.append( getDescription() );
    }



    @Override
    public String toString()
    {
        return "Step[" + getDescription() + ( isComplete() ? " (done)": "") + "]";
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public boolean isComplete()
    {
        return complete;
    }
}
