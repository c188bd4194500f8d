package com.dorsavia.fmk2.util.evt;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;

/** 
 * <p>Interface with default implementation to fire events for a listener pattern with
 * subscriptions to events of a particular type.</p>
 * <p>Implemented is the possibility to fire events for classes implementing this interface
 * by reusing the overloaded method <code>fire</code>.<br/>
 * The special feature of this implementation is the possibility to send a snapshot of
 * a collection to the listener upon listener subscription and to simplify firing modified,
 * newly inserted and deleted objects by a collection to listeners.</p>
 * <p>The implementation makes use of {@link FireListEventsImpl}.<p>
 * 
 */

public interface FireListEvents
{
    /**
     * Wraps obj in a single-element event whose source is getSource() and fires it to subscribers
     * of type.
     */
    default void fireInsert(Class<?> type, Object obj)
    {
        fire(type, new ListEventImpl<>(getSource(), type, ListEvent.Type.INSERT, obj));
    }
    
    default void fireUpdate(Class<?> type, Object obj)
    {
        fire(type, new ListEventImpl<>(getSource(), type, ListEvent.Type.UPDATE, obj));
    }
    
    default void fireDelete(Class<?> type, Object obj)
    {
        fire(type, new ListEventImpl<>(getSource(), type, ListEvent.Type.DELETE, obj));
    }
    
    /**
     * <p>Sends a snapshot, i.e. a list of all data, to the listeners
     * that have subscribed a certain class.
     * This method can be used in order to avoid the dependency
     * between subscription order and emission of snapshot in case of startup
     * conditions.
     * In general a new listener will be sent a snapshot automatically
     * upon subscription.</p>
     * 
     * @param type
     */
    void fireSnapshot(Class<?> type);
    
    /**
     * If the data sequence follows an order of types this method returns the 
     * order of notification.
     * @return
     */
    default Class[] getTypes()
    {
        // An empty order means that, in FireListEventsImpl, subscribing to all types receives no
        // initial snapshot.
        return new Class[0];
    }
    
    /**
     * Subscribes a listener for a certain class and also sends a <b>snapshot</b> 
     * to the implemented  {@link com.dorsavia.fmk2.util.evt.ListEvent.Type#SNAPSHOT}
     * @param type
     * @param listener
     * @return Subscription
     */
    default Subscription subscribe(Class<?> type, Subscriber<ListEvent<Object>> listener)
    {
        // A snapshot is sent unless the caller opts out.
        return subscribe(type, listener, true);
    }
    
    Subscription subscribe(Class<?> type, Subscriber<ListEvent<Object>> listener, boolean fireSnapshot);
    
    Subscription subscribeAll(Subscriber<ListEvent<Object>> listener);

    void unsubscribe(Subscriber<ListEvent<Object>> listener);
    
    void fire(Class<?> type, ListEventImpl<?> e);
    
    /**
     * Kept out of JSON because by default the source is the object itself.
     */
    @JsonIgnore
    default Object getSource()
    {
        return this;
    }
    
    /**
     * No-op instance: subscribe methods return null, fired events are dropped, and the source is
     * null.
     */
    static FireListEvents DUMMY=new FireListEvents()
    {
        @Override
        public Object getSource()
        {
            return null;
        }
        
        @Override
        public Subscription subscribe(Class<?> type, Subscriber<ListEvent<Object>> listener, boolean fireSnapshot)
        {
            return null;
        }
        
        @Override
        public Subscription subscribeAll(Subscriber<ListEvent<Object>> listener)
        {
            return null;
        }
        
        @Override
        public void unsubscribe(Subscriber<ListEvent<Object>> listener)
        {
        }
        
        @Override
        public void fireSnapshot(Class<?> type)
        {
        }
        
        @Override
        public void fire(Class<?> type, ListEventImpl<?> e)
        {
        }
    };
}
