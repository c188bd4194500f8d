/*
 * Describes one change to a collection: the kind of change, the element class, the affected
 * elements and the source. isAlive is false only for DELETE events, and getFirst returns null when
 * the collection is empty.
 */
package com.dorsavia.fmk2.util.evt;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;

public interface ListEvent<T>
{
    enum Type  { INSERT, UPDATE, DELETE, SNAPSHOT };
    @JsonIgnore default boolean isAlive()
    {
        return getType()!=Type.DELETE;
    }
    @JsonIgnore default int size()
    {
        return elements().size();
    }
    @JsonIgnore default T getFirst()
    {
        return elements().isEmpty() ? null:elements().iterator().next();
    }
    Type getType();
    @JsonIgnore Class<T> getElementType();
    Collection<T> elements();
    @JsonIgnore Object getSource();
}
