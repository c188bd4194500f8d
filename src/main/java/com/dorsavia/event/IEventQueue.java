/*
 * Contract for a task queue with its own dispatch thread. It combines Executor, Disposeable and
 * HasThreads with invokeLater/invokeAndWait scheduling, sync, size and lifecycle queries, and the
 * "test" variants of the invoke methods.
 */
package com.dorsavia.event;

import com.dorsavia.util.Disposeable;
import com.dorsavia.util.HasThreads;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Executor;

public interface IEventQueue extends Executor, Disposeable, HasThreads {

    String getName();

    boolean isDispatchThread();

    void testInvokeLater(Runnable r);

    void testInvokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException;

    void testInvokeAndWait(long millis, Runnable runnable) throws InterruptedException, InvocationTargetException;

    void invokeLater(Runnable runnable);

    void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException;

    void invokeAndWait(long millis, Runnable runnable) throws InterruptedException, InvocationTargetException;

    void sync();

    boolean isDisposed();

    int size();

    void start();

    boolean isEmpty();

    /**
     * Both lag detectors read this once, in their constructors, and pass it to their superclass.
     */
    Thread getDispatchThread();
}
