/*
 * Lets a class offer the FireListEvents methods with typed signatures by forwarding each call to
 * the instance returned by events(). The subscribe methods cast listeners through the raw
 * Subscriber type to fit the Object-typed API, and cast the result to ListEventSubscription, the
 * type FireListEventsImpl returns.
 */
package com.dorsavia.fmk2.util.evt;

import com.dorsavia.fmk2.util.Subscriber;

/**
 * <p>Trait allowing implementing class to fire events through the
 * {@link FireListEvents} instance returned by {@link #events()}.</p>
 */
public interface FireListEventsTrait
{
    FireListEvents events();
    
    /**
     * Class<? super T> lets the compiler check that obj fits the declared event type.
     */
    default <T> void fireInsert(Class<? super T> type, T obj)
    {
        events().fireInsert(type, obj);
    }
    
    default <T> void fireUpdate(Class<? super T> type, T obj)
    {
        events().fireUpdate(type, obj);
    }
    
    default <T> void fireDelete(Class<? super T> type, T obj)
    {
        events().fireDelete(type, obj);
    }
    
    default <T> ListEventSubscription<T> subscribe(Class<T> type, Subscriber<ListEvent<T>> listener)
    {
        return (ListEventSubscription<T>) events().subscribe(type, (Subscriber<ListEvent<Object>>) (Subscriber) listener);
    }

    default ListEventSubscription subscribeAll(Subscriber<ListEvent<?>> listener)
    {
        return (ListEventSubscription) events().subscribeAll((Subscriber<ListEvent<Object>>) (Subscriber) listener);
    }
}
