/*
 * Tracks a composite, weighted progress whose child steps sit in three lists (pending, current and
 * completed), all guarded by one read/write lock. Steps move from pending to current through begin
 * or step, and from current to completed through complete, step, or a child's own completion event
 * arriving in onProgress; addStep subscribes this object to each child for that purpose. After
 * every change, fire recomputes the cached weight sums and notifies a snapshot of listeners
 * outside the lock, so nested progresses pass child changes upward. In those sums a completed step
 * counts its full weight, a current step counts its completed part, and a pending step counts its
 * full weight. complete() closes the whole progress and moves any leftover steps to completed.
 */
package com.dorsavia.fmk2.util.progress;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Check;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Provides progress monitoring functionality
 *
 * Allow configuring DefaultProgress in advance (adding steps), then starting current steps,
 * then stepping through planned steps.
 *
 * Step weights: initially all are 1, but additional steps or composite steps (added progress
 * objects) can have higher weights - they'd use more of the orchestrated progress bar.
 *
 */
public class DefaultProgress implements Progress, DefaultProgressMBean, ProgressEventListener
{

    private static final Log log = Logging.get( DefaultProgress.class );

    /**
     * Volatile because setDescription may change it while other threads log or format it.
     */
    private volatile String description;

    /**
     * One reentrant lock guards the lists, errors and the complete flag; reentrancy matters
     * because step() holds the write lock while completeStep and startStep take it again, and
     * getStatus holds the read lock while hasError and isComplete take it again.
     */
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock rLock = rwl.readLock();
    private final ReentrantReadWriteLock.WriteLock wLock = rwl.writeLock();

    /**
     * A step is meant to sit in exactly one of these three lists; recalc sums weights over all
     * three.
     */
    private final List<Progress> completed = new ArrayList<>();
    private final List<Progress> current = new ArrayList<>();
    private final List<Progress> pending = new ArrayList<>();
    /**
     * Kept free of duplicates by addListener.
     */
    private final List<ProgressEventListener> listeners = new ArrayList<>();
    /**
     * Kept in insertion order, so the last element is the most recent error, which fireTo hands to
     * new listeners.
     */
    private final List<Throwable> errors = new Vector<>();

    /**
     * Cached weight sums, written only by recalc and read by the getters without locking, so they
     * reflect the most recent fire.
     */
    private volatile int completedSteps;
    private volatile int currentSteps;
    private volatile int pendingSteps;
    /**
     * Set only by complete() and never reset; it does not follow from the lists emptying.
     */
    private boolean complete;


    /**
     * @deprecated use {@link #DefaultProgress(String)}
     * @param ignored
     * @param description
     */
    @Deprecated
    public DefaultProgress( EventQueue ignored, String description )
    {
        this(description);
    }

    /**
     * inactive incomplete progress /pending by default
     * @param description
     */
    public DefaultProgress( String description )
    {
        // Starts with no steps, no listeners and no errors, so all sums stay zero until the first
        // fire.
        this.description = description;
    }


    /**
     * The step is queued as pending, and addSteps fires once; the caller later calls start() on
     * it, which moves it through begin(Progress).
     */
    public ActiveStep newStep( String desc )
    {
        ActiveStep step = new ActiveStep( this, desc );
        addSteps( step );
        return step;
    }


    /**
     * Receives events from child steps, since addStep registers this object on each one.
     */
    @Override
    public void onProgress( Progress p, Throwable error )
    {
        if ( log.isDebugEnabled() ) log.debug( "%s: received event from %s:%s", getDescription(), p.getDescription(), p.getStatus() );
        if( error != null )
        {
            // Passing false defers notification to the single fire at the end, which then carries
            // this error.
            addError(error,false);

        } else
        if ( p.isComplete() )
        {
            // The child is removed and unsubscribed under the write lock, and it moves to
            // completed only if it was current, so a repeated completion event cannot add it
            // twice; a child that completes while still pending stays in pending.
            boolean removed;
            try
            {
                wLock.lock();
                removed = current.remove( p );
                p.removeListener( this );
            } finally
            {
                wLock.unlock();
            }

            if ( removed )
                completeStep( p, true );

        }
        // Fires for every child event, not only completions, so a change deep in a nested tree
        // reaches the outer listeners.
        fire( error );
    }

    public void addError(Throwable error, boolean fire)
    {
        try
        {
            wLock.lock();
            errors.add( Check.notNull( error ) );
        } finally
        {
            wLock.unlock();
        }
        if(fire) fire(error);
    }


    /**
     * Negative weights are rejected, but zero is allowed. A step that is already complete goes
     * straight to completed; otherwise it goes to current when start is true and to pending when
     * it is false. The fire flag lets the batch adders fire only once.
     */
    private DefaultProgress addStep( Progress step, boolean start, boolean fire )
    {
        if ( step.getTotalSteps() < 0 )
            throw new IllegalArgumentException( "Adding step of weight " + step.getTotalSteps() );

        if ( log.isDebugEnabled() ) log.debug( "%s: Adding step %s", description, step.getDescription() );


        if ( step.isComplete() )
            completeStep( step, true );
        else if ( start )
            startStep( step, true );
        else
            try
            {
                wLock.lock();
                pending.add( step );
            } finally
            {
                wLock.unlock();
            }
        // The subscription comes after the step is placed, so any event it sends finds it in a
        // list.
        step.addListener( this );

        if( fire ) fire( null );
        return this;
    }


    /**
     * recalculate total, completed and pending steps
     */
    private void recalc()
    {
        // The read lock is enough because this only reads the lists. Example: a completed step of
        // weight 2, a current child progress with 3 of 5 done, and two pending steps of weight 1
        // give completed 2+3=5, current 5-3=2, pending 2, and a total of 9.
        try
        {
            rLock.lock();
            completedSteps = completed.stream().mapToInt( Progress::getTotalSteps ).sum()
                    + current.stream( ).mapToInt( Progress::getCompletedSteps ).sum();
            currentSteps = current.stream( ).mapToInt( Progress::getRemainingSteps ).sum();
            pendingSteps = pending.stream( ).mapToInt( Progress::getTotalSteps ).sum();
        } finally
        {
            rLock.unlock();
        }
    }


    private void startStep( Progress step, boolean doLog )
    {
        // A null here comes from a failed lookup in remove and is ignored.
        if ( step == null ) return;

        if ( doLog ) logBegin( step.getDescription() );
        try
        {
            wLock.lock();
            current.add( step );
        } finally
        {
            wLock.unlock();
        }
    }

    private void completeStep( Progress step, boolean doLog )
    {
        // A null from a failed lookup is ignored, as in startStep.
        if ( step == null ) return;

        if ( doLog ) logComplete( step.getDescription() );
        try
        {
            wLock.lock();
            completed.add( step );
        } finally
        {
            wLock.unlock();
        }
    }

    /**
     * Each name becomes a pending step of weight 1; fire runs once after the batch, even for an
     * empty array.
     */
    public DefaultProgress addSteps( String... steps )
    {
        for (String step : steps)
        {
            addStep( new SingleStep( step, 1 ), false, false );
        }
        fire( null );
        return this;
    }

    @Override
    public Progress[] getCurrentSteps()
    {
        // Returns a copy, so callers can iterate it without holding the lock.
        try
        {
            rLock.lock();
            return current.toArray( new Progress[0] );
        } finally
        {
            rLock.unlock();
        }
    }

    @Override
    public void addListener( ProgressEventListener listener )
    {
        // A duplicate is not added again, but it still receives the immediate callback below.
        try
        {
            wLock.lock();
            if ( !listeners.contains( listener ) )
            {
                listeners.add( listener );
            }
        } finally
        {
            wLock.unlock();
        }
        fireTo( listener );
    }

    /**
     * Sends the current state and the latest error (or null) to one listener without
     * recalculating; any exception it throws is logged and not passed on.
     */
    private void fireTo( ProgressEventListener listener )
    {
        Throwable t;
        try
        {
            rLock.lock();
            t = errors.isEmpty() ? null : errors.get( errors.size() - 1 );
        } finally
        {
            rLock.unlock();
        }

        try
        {
            listener.onProgress( this, t );
        }  catch( Exception e )
        {
            log.error( e, e );
    }
    }

    @Override
    public void removeListener( ProgressEventListener listener )
    {
        try
        {
            wLock.lock();
            listeners.remove( listener );
        } finally
        {
            wLock.unlock();
        }
    }

    public DefaultProgress addSteps( Progress... steps )
    {
        for (Progress step : steps)
           addStep( step, false, false );
        fire( null );
        return this;
    }

    /**
     * adds step optionally as currently running/active
     * @param step
     * @param start
     * @return
     */
    public DefaultProgress addStep( Progress step, boolean start )
    {
        addStep(step,start,true);
        return this;
    }

    /**
     * Both moves run under one write lock, so no reader sees the finished step gone before the
     * next one appears. Each name matches the first step with an equal description; a name that is
     * not found logs a warning and that move is skipped. Logging happens first, outside the lock.
     */
    public void step( String completed, String nextStep )
    {
        logComplete( completed );
        logBegin( nextStep );
        try
        {
            wLock.lock();
            completeStep( remove( description, completed, current, "current" ), false );
            startStep( remove( description, nextStep, pending, "pending" ), false );
        } finally
        {
            wLock.unlock();
        }
        fire( null );
    }


    private void logComplete( String desc )
    {
        log.info( "%s: (DONE)  %s",  description, desc);
    }

    private void logBegin( String desc )
    {
        log.info( "%s: (START) %s",  description, desc );
    }

    /**
     * Moves the first pending step with this description to current; if none is found, it only
     * warns.
     */
    public void begin( String step )
    {
        logBegin( step );
        try
        {
            wLock.lock();
            startStep( remove( description, step, pending, "pending" ), false );
        } finally
        {
            wLock.unlock();
        }
        fire( null );
    }

    /**
     * Matching uses equals. A step that was not pending is still added to current after the
     * warning; startStep runs after the lock is released.
     */
    public void begin( Progress step )
    {
        logBegin( step.getDescription() );
        try
        {
            wLock.lock();
            if ( !pending.remove( step ) )
            {
                log.warn( new IllegalStateException( description + ": not found in pending: " + step ) );
            }
        } finally
        {
            wLock.unlock();
        }
        startStep( step, false );
        fire( null );
    }

    /**
     * Every public String field becomes a pending step of weight 1, with one fire per field.
     * f.get(null) reads the value as a static field, which holds for interface constants. Steps
     * come in the order getFields returns, which Java does not guarantee.
     */
    public DefaultProgress addStepsFromInterface( Class<?> cls )
    {
        if ( !Modifier.isPublic( cls.getModifiers() ) )
            throw new IllegalStateException( description + ": cannot add steps from non public class " + cls.getName() );
        for (Field f : cls.getFields())
        {
            if ( f.getType() == String.class )
                try
                {
                    addSteps( (String) f.get( null ) );
                } catch( IllegalAccessException e )
                {
                    throw new RuntimeException( e );
                }
        }
        return this;
    }

    /**
     * Writes a header of the form "description completed/total", then one line per child, indented
     * one level deeper. Current and pending children recurse through their own append; completed
     * children show only their description, and only when showDone is true. The write lock makes
     * the walk exclusive.
     */
    @Override
    public void append( int depth, StringBuilder s, boolean showDone )
    {
        s.append( getDescription() ).append( " " );
        s.append( getCompletedSteps() ).append( "/" ).append( getTotalSteps() );

        try
        {
            wLock.lock();
            for (Progress p : current)
            {
                s.append( "\n" );
                indent( depth + 1, s );
                s.append( "In progress: " );
                p.append( depth + 1, s, showDone );

            }
            if ( showDone )
                for (Progress p : completed)
                {
                    s.append( "\n" );
                    indent( depth + 1, s );
                    s.append( "Done: " );
                    s.append( p.getDescription() );
                }

            for (Progress p : pending)
            {
                s.append( "\n" );
                indent( depth + 1, s );
                s.append( "Next: " );
                p.append( depth + 1, s, showDone );
            }
        } finally
        {
            wLock.unlock();
        }


    }

    @Override
    public String getDetailedStatus( boolean showDone )
    {
        // 4096 is only the initial capacity, not a limit.
        StringBuilder s = new StringBuilder( 4096 );
        append( 0, s, showDone );
        return s.toString();
    }

    /**
     * Registers a started step of weight 1 and completes it in the callback that promise.then runs
     * with the result.
     */
    @Override
    public <T> Promise<T> when(String step, Promise<T> promise)
    {
        SingleStep progress = new SingleStep(step,1);
        addStep(progress,true);
        return promise.then( result -> complete(progress));
    }


    private static void indent( int depth, StringBuilder s )
    {
        // Each level adds two spaces; depth 0 adds none.
        for (int i = 0; i < depth; i++)
            s.append( "  " );
    }

    private static Progress remove( String desc, String cur, List<Progress> list, String listName )
    {
        // A linear search by description that removes the first match; on a miss it warns and
        // returns null.
        for (int i = 0; i < list.size(); i++)
        {
            if ( list.get( i ).getDescription().equals( cur ) ) return list.remove( i );
        }

        log.warn( desc + ": Step [" + cur + "] not found in " + listName + " list: " + list );

        return null;

    }

    /**
     * A step that is not current is still moved to completed after the warning.
     */
    public void complete( Progress step )
    {
        logComplete( step.getDescription() );
        try
        {
            wLock.lock();
            if ( !current.remove( step ) )
            {
                log.warn( new IllegalStateException( description + ": step not currently active: " + step ) );
            }
        } finally
        {
            wLock.unlock();
        }
        completeStep( step, false );
        fire( null );
    }

    /**
     * A lookup failure is logged and swallowed, and listeners are still notified.
     */
    public void complete( String step )
    {
        logComplete( step );
        try
        {
            wLock.lock();
            completeStep( remove( description, step, current, "list of started steps" ), false );
        } catch( Exception e )
        {
            log.error( e, e );
        } finally
        {
            wLock.unlock();
        }

        fire( null );
    }

    private void fire( Throwable error )
    {
        // recalc runs first so that listeners read fresh totals.
        recalc();
        List<ProgressEventListener> l;
        // The listener list is copied under the read lock and called without it, so a listener may
        // take the write lock by calling back into this object or by adding or removing listeners.
        // One listener's exception does not stop the rest.
        try
        {
            rLock.lock();
            l = new ArrayList<>( listeners );
        } finally
        {
            rLock.unlock();
        }

        for (ProgressEventListener lis : l)
        {
            try
            {
                lis.onProgress( this, error );
            } catch( Exception e )
            {
                log.error( e, e );
            }
        }
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Order of precedence: the error count, then "Done", then the bare description when nothing is
     * current, and otherwise the detailed tree without finished steps.
     */
    @Override
    public String getStatus()
    {
        try
        {
            rLock.lock();
            if ( hasError() )
            {
                return errors.size()+" errors";
            }

            if ( isComplete() )
            {
                return "Done";
            }

            if ( current.isEmpty() )
            {
                return description;
            }
        } finally
        {
            rLock.unlock();
        }

        // This is built after the read lock is released, because append takes the write lock, and
        // a thread holding the read lock of a ReentrantReadWriteLock blocks forever when it asks
        // for the write lock.
        return getDetailedStatus( false );

    }


    @Override
    public boolean isComplete()
    {
       try
       {
           rLock.lock();
      return complete;
       } finally
       {
           rLock.unlock();
       }
    }

    @Override
    public boolean hasError()
    {
       try
       {
           rLock.lock();
      return errors.size() > 0;
       } finally
       {
           rLock.unlock();
       }
    }


    /**
     * This can run only once; a second call returns inside the try, the finally still unlocks, and
     * no event fires. Leftover current and pending steps move to completed, so recalc then counts
     * their full weight and completed equals total.
     */
    public void complete()
    {
        try
        {
            wLock.lock();
            if ( complete ) return;
            complete = true;
            if ( !current.isEmpty() )
            {
                log.debug( "%s: steps not finished while complete() called: %s", this.description, current );
                completed.addAll( current );
                current.clear();
            }

            if ( !pending.isEmpty() )
            {
                log.info( "%s: steps not started when complete() was called: %s", this.description, pending );
                completed.addAll( pending );
                pending.clear();
            }
        } finally
        {
            wLock.unlock();
        }
        fire( null );
    }

    public List<Throwable> getErrors()
    {
        try
        {
            rLock.lock();
            // Returns a copy taken under the lock.
            return new ArrayList<>( errors );
        } finally
        {
            rLock.unlock();
        }
    }

    @Override
    public String toString()
    {
        // Example output: "Progress[Build: 2/5] [Step[compile]][Step[test], Step[deploy]]"; the
        // current and pending lists are printed back to back.
        try
        {
            rLock.lock();
            return String.format( "Progress[%s: %d/%d] %s%s", getDescription(), getCompletedSteps(), getTotalSteps(), current,pending );
        } finally
        {

            rLock.unlock();
        }
    }

    @Override
    public int getTotalSteps()
    {
        // Adds the three sums cached by the last recalc.
        return completedSteps + currentSteps + pendingSteps;
    }


    @Override
    public int getCompletedSteps()
    {
        return completedSteps;
    }


    /**
     * One shared ObjectMapper; Jackson mappers can be used from many threads once they are
     * configured.
     */
    private static final ObjectMapper MAP= new ObjectMapper();

    @Override
    public String toJSON()
    {
        // The read lock keeps the lists from changing during serialization; on failure a fixed
        // message is returned instead of an exception.
        try
        {
            rLock.lock();
            return MAP.writeValueAsString( this );
        } catch( JsonProcessingException e )
        {
            log.error( e, e );
            return "JSON processing error";
        } finally
        {
            rLock.unlock();
        }
    }
}
