/*
 * A weight-1 step that reports its own start and finish to the DefaultProgress its provider
 * returns; the provider is asked again on every call, and calling done before start only logs a
 * not-active warning there.
 */
package com.dorsavia.fmk2.util.progress;

public class ActiveStep extends SingleStep
{

    private final ProgressProvider provider;

    public ActiveStep(DefaultProgress progress, String description)
    {
        this(() -> progress, description);
    }
    public ActiveStep(ProgressProvider provider, String description)
    {
        super(description, 1);
        this.provider = provider;
    }

    public ActiveStep start()
    {
        provider.getProgress().begin(this);
        return this;
    }

    public void done()
    {
        provider.getProgress().complete(this);
    }

    /**
     * Finishes this step before starting the next, so the two are never both listed as current.
     */
    public void switchTo( ActiveStep next)
    {
        done();
        next.start();
    }

    public ActiveStep rename(String format, Object ... args)
    {
        this.description = String.format(format,args);
        return this;
    }
}
