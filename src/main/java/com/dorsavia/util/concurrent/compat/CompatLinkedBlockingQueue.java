/*
 * Blocking producer-consumer queue built on a LinkedList. The timed and blocking calls wait on the
 * monitor and retry after another call's notifyAll wakes them. Because every method is
 * synchronized and the lock is reentrant, these variants call offer and poll while still holding
 * it.
 */
package com.dorsavia.util.concurrent.compat;

import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * FIFO bounded by capacity, guarded by this object's monitor. offer, poll and remove wake every
 * waiting thread through notifyAll.
 */
public class CompatLinkedBlockingQueue<E> 
{
    protected LinkedList<E> list;
    private final int capacity;

    public CompatLinkedBlockingQueue(int capacity) 
    {
        // Capacity must be positive. The no-argument constructor uses Integer.MAX_VALUE, which in
        // effect means no bound.
        if (capacity <= 0) 
        {
        	throw new IllegalArgumentException();
        }
        this.capacity = capacity;
        list = new LinkedList<E>();
    }

    public CompatLinkedBlockingQueue() 
    {
        this(Integer.MAX_VALUE);
    }

    public synchronized boolean offer(E o) 
    {
        if (list.size() < capacity) 
        {
        	list.add(o);
        	notifyAll();
        	return true;
        }
        return false;
    }

    /**
     * Waits at most once, for up to timeout milliseconds (0 means until notified), then tries once
     * more and returns that result.
     */
    public synchronized boolean offer(E o, long timeout) throws InterruptedException 
    {
        if (offer(o))
        	return true;
        wait(timeout);
        return offer(o);
    }
    /**
     * Likewise waits at most once when the queue is empty, then returns whatever poll finds, which
     * is null if it is still empty.
     */
    public synchronized Object poll(long timeout) throws InterruptedException 
    {
    	if (list.size() == 0) 
    	{
    		wait(timeout);
    	}
    	return poll();
    }
    
    /**
     * A timeout of 0 makes the wait last until some notifyAll.
     */
    public synchronized Object take() throws InterruptedException 
    {
        return poll(0);
    }
    
    public synchronized void put(E o) throws InterruptedException 
    {
        // Each failed offer waits until another call notifies. The wait releases the monitor,
        // which lets consumers make room.
        while (!offer(o, 0))
        {
        	
        }
    }
    
    public synchronized int remainingCapacity() 
    {
        return capacity - list.size();
    }
    /**
     * Works like offer, but a full queue raises IllegalStateException.
     */
    public synchronized boolean add(E o) 
    {
        if(offer(o))
        	return true;
        else
        	throw new IllegalStateException();
    }
    public synchronized Object poll() 
    {
        if (list.size() > 0) 
        {
        	Object e = list.remove(0);
        	notifyAll();
        	return e;
        }
        return null;
    }
	
    /**
     * Works like poll, but an empty queue raises NoSuchElementException; element does the same for
     * peek.
     */
    public synchronized Object remove()
    {
        if(list.size() > 0) 
        {
        	Object e = list.remove(0);
        	notifyAll();
        	return e;
        }
        throw new NoSuchElementException();
    }
	
    public synchronized Object peek() 
    {
        if(list.size() > 0) 
        {
        	return list.get(0);
        }
        return null;
    }

    public synchronized Object element() 
	{
        if(list.size() > 0) 
        {
        	return list.get(0);
        }
        throw new NoSuchElementException();
    }

    public synchronized int size() 
	{
        return list.size();
    }
}
