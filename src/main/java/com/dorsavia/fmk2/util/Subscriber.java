/*
 * Adds per-item delivery through onNext to the lifecycle callbacks of SubscriberBase.
 */
package com.dorsavia.fmk2.util;

public interface Subscriber<E> extends SubscriberBase
{
   void onNext(E e);
}
