/*
 * Keeps a list of subscriptions and delivers list events to them, sending each new subscriber a
 * snapshot from a caller-supplied function. fire passes every event to each subscription, and each
 * subscription filters by the event's class; a null class receives all events. The snapshot
 * function maps a class to its current collection, or to null when there is nothing to send.
 * setTypes fixes which classes, in order, a subscribe-all listener gets snapshots for.
 */
package com.dorsavia.fmk2.util.evt;

import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.OrderedBag2;

import java.util.Collection;
import java.util.function.Function;

/**
 * <p>Default Common Event implementation</p>
 * <p>
 * The special feature of this implementation is the possibility to send a snapshot of
 * a collection to the listener upon listener subscription and to simplify firing modified,
 * newly inserted and deleted objects by a collection to listeners.</p>
 */
public class FireListEventsImpl implements FireListEvents
{
    private final static Log log = Logging.get(FireListEventsImpl.class);
    
    /**
     * Adding, removing and unsubscribing all lock on this bag.
     */
    private final OrderedBag2<ListEventSubscription> subscriptions = new OrderedBag2<>(ListEventSubscription.class, 16);
        
    /**
     * Reported as the source of every event built here; the one-argument constructor sets it to
     * this instance.
     */
    private Object source;
    private final Function<Class<?>, Collection> snapshot;
    
    private Class[] types = new Class[0];
    
    public FireListEventsImpl(Function<Class<?>, Collection> snapshot)
    {
        // Java does not allow referring to this in the arguments of an explicit constructor call,
        // so source is set to this afterwards.
        this(null, snapshot); // source will be instance
        source = this;
    }

    public FireListEventsImpl(Object source, Function<Class<?>, Collection> snapshot)
    {
        this.source = source;
        this.snapshot = snapshot;
    }

    @Override
    public Subscription subscribeAll(Subscriber<ListEvent<Object>> listener)
    {
        // A null type makes the subscription match every event class, and its snapshot covers each
        // class returned by getTypes.
        return subscribe(null, listener);
    }
    
    @Override
    public ListEventSubscription subscribe(Class<?> type, Subscriber<ListEvent<Object>> listener)
    {
        return subscribe(type, listener, true);
    }
    
    @Override
    public ListEventSubscription subscribe(Class<?> type, Subscriber<ListEvent<Object>> listener, boolean fireSnapshot)
    {
        // cancel is overridden so that the subscription removes itself from this instance's bag.
        final ListEventSubscription sub = new ListEventSubscription(type, listener)
        {
            @Override
            public void cancel()
            {
                synchronized (subscriptions)
                {
                    subscriptions.remove(this);
                }
            }
        };
        synchronized (subscriptions)
        {
            subscriptions.add(sub);
        }

        // The snapshot goes straight to the new listener rather than through fire, so existing
        // subscribers do not receive it again. With a null type and no types set, no snapshot is
        // sent. If the listener throws, the exception is logged and the remaining types are still
        // sent.
        if (fireSnapshot)
        {
            Class[] types = type != null ? new Class[]{type} : getTypes();
            
            for (Class t : types)
            {
                ListEventImpl<Object> event = createSnapshotEvent(t);
                if (event != null)
                {
                    try
                    {
                        listener.onNext(event);
                    }
                    catch (Exception e)
                    {
                        log.error(e);
                    }
                }
            }
            
        }
        return sub;
    }
            
    @Override
    public void unsubscribe(Subscriber<ListEvent<Object>> listener)
    {
        synchronized (subscriptions)
        {
            // Every subscription holding the same listener object, compared by identity, is
            // removed. The loop runs from the last index down, so if a removal shifts later
            // entries, no entry still to be checked is skipped.
            for (int i = subscriptions.size() - 1; i >= 0; i--)
            {
                ListEventSubscription sub = subscriptions.get(i);
                if (listener == sub.getListener())
                {
                    subscriptions.remove(sub);
                }
            }
        }
    }

    @Override
    public void fireSnapshot(Class<?> type)
    {
        // Unlike the snapshot sent on subscribe, this one reaches every matching subscriber
        // through fire. Nothing is sent when the snapshot function returns null.
        ListEventImpl<Object> event = createSnapshotEvent(type);
        if (event != null)
        {
            fire(type, event);
        }
    }
        
    private ListEventImpl<Object> createSnapshotEvent(Class<?> type)
    {
        Collection snap = snapshot.apply(type);
        if (snap != null)
        {
            return new ListEventImpl<>(source, type, ListEvent.Type.SNAPSHOT, snap);
        }
        return null;
    }
        
    @Override
    public void fire(Class<?> type, ListEventImpl<?> e)
    {
        // Exceptions are caught per subscription, so one failing listener does not stop delivery
        // to the rest.
        subscriptions.visit((s, context) -> 
        {
            try
            {
                s.onNext(type, e);
            }
            catch (Exception ex)
            {
                log.error(ex);
            }
        }, null);
    }

    @Override
    public Object getSource()
    {
        return source;
    }
    
    /**
     * Sets the order of the data types
     * @param types
     */
    public void setTypes(Class... types)
    {
        this.types = types;
    }
    
    @Override
    public Class[] getTypes()
    {
        return this.types;
    }
    
    public int getSubscriberCount()
    {
        return subscriptions.size();
    }
    
    
}
