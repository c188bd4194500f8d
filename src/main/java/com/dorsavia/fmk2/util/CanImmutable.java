package com.dorsavia.fmk2.util;

/** Enforces the existence of a <code>java.lang.Object#clone</code> like method named <code>immutable</code>
 * that returns an immutable object recursively cloned from the state of the current one.
 * <p> Example of extension: 
 * <blockquote><pre>
 * static class MyClazz implements CanImmutable&lt;MyClazz&gt; {
 *   public MyClazz immutable() {
 *     MyClazz r = new MyClazz();
 *     ... copy members ...
 *     return r;
 *   }
 * }
 * </pre></blockquote>
 * */
public interface CanImmutable<T> {

  /** Returns an immutable copy of this object
   * */
  public T immutable();

}
