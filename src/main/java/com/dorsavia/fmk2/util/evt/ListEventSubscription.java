/*
 * Pairs a listener with an optional element class and passes on each event whose class matches. A
 * null class accepts every event; otherwise the class must be the very same Class object, so a
 * subscription for Number does not receive events fired with Integer.class. Exceptions thrown by
 * the listener are logged and not rethrown.
 */
package com.dorsavia.fmk2.util.evt;

import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public class ListEventSubscription<T> implements Subscription
{
    private final static Log log = Logging.get(ListEventSubscription.class);
    
    private final Class<T> type;
    private final Subscriber<ListEvent> listener;
    
    public ListEventSubscription(Class<T> type, Subscriber<ListEvent> listener)
    {
        this.type=type;
        this.listener=listener;
    }
    
    public void onNext(Class<?> objectType,ListEventImpl<?> e)
    {
        if (type==null || objectType==type)
        {
            try
            {
                listener.onNext(e);
            }
            catch (Exception ex)
            {
                log.error(ex);
            }
        }
    }
    
    public Subscriber<ListEvent> getListener()
    {
        return listener;
    }

    @Override
    public void cancel()
    {
        throw new IllegalStateException("TODO");
    }

}
