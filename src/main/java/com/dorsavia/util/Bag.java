package com.dorsavia.util;

/**
 * A collection of object that do not have a defined position.
 * Objects can be visited one after another.
 * 
 * @param <T> Object type.
 */
public interface Bag<T> {

    /**
     * Adds an object in the bag.
     * @param o object to add.
     */
    abstract void add(T o);
    /**
     * Removes an object in the bag.
     * @param o object to remove.
     * @return {@code true} if object was in the bag, {@code false} otherwise.
     */
    abstract boolean remove(T o);

    /**
     * Visits all objects.
     * @param visitor Callback routine called for every object.
     * @param param user parameter to pass to the callback.
     */
    abstract void visit(Acceptor<T> visitor, Object param);

    /**
     * Returns the number of objects in the bag.
     * @return objects count.
     */
	abstract int size();

    /**
     * Returns true if the specified object is in the bag.
     * @param o The object
     * @return {@code true} if the object is in the bag, {@code false} otherwise.
     */
    abstract boolean contains(T o);

    /**
     * Removes all objects from the bag. Does not remove callbacks.
     */
    abstract void clear();

    /**
     * Classes object to a visit operation in the {@link Bag}.
     * @param <O>   Object type.
     */
    interface Acceptor<O> {
        /**
         * Callback called for every object.
         * @param obj   Object to process.
         * @param param User parameter given to {@link Bag#visit(Acceptor, Object)}.
         * @throws Exception    Errors may interrupt the visit operation.
         */
        void accept(O obj, Object param) throws Exception;
    }
}
