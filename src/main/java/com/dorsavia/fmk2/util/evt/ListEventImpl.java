/*
 * Holds the values of a ListEvent exactly as given at construction. The deprecated constructors
 * pass a null source, and two of them also a null element type. The single-element constructors
 * wrap the element with Collections.singleton, giving an unmodifiable one-element collection.
 * elements is protected and not final, so a subclass can replace it.
 */
package com.dorsavia.fmk2.util.evt;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;
import java.util.Collections;

public class ListEventImpl<T> implements ListEvent<T>
{
    private final Type type;
    protected Collection<T> elements;
    private Object source;
    private final Class<T> elementType;

    /**
     * @param type
     * @param elements
     * @deprecated specify source and type
     */
    @Deprecated
    public ListEventImpl(Type type, Collection<T> elements)
    {
        this(null, null, type, elements);
    }

    public ListEventImpl(Object source, Class<T> elementType, Type type, Collection<T> elements)
    {
        this.source = source;
        this.elementType = elementType;
        this.type = type;
        this.elements = elements;
    }

    /**
     * @deprecated specify source and type
     */
    @Deprecated
    public ListEventImpl(Type type, T element)
    {
        // Goes through the Class constructor with a null element type, which then passes a null
        // source.
        this(null, type, element);
    }
    
    /**
     * @deprecated specify source and type
     */
    @Deprecated
    public ListEventImpl(Class elementType, Type type, T element)
    {
        this(null, elementType, type, element);
    }
    
    public ListEventImpl(Object source, Class elementType, Type type, T element)
    {
        this(source, elementType, type, Collections.singleton(element));
    }

    @Override
    public Type getType()
    {
        return type;
    }

    @Override
    public Class<T> getElementType()
    {
        return elementType;
    }

    @Override
    public Object getSource()
    {
        return source;
    }

    @Override
    @JsonProperty("elements")
    public Collection<T> elements()
    {
        return elements;
    }

    @Override
    public String toString()
    {
        // Collections with fewer than 10 elements are printed in full, larger ones only by count:
        // three inserted elements give "ListEvent-INSERT-[a, b, c]", and 25 give
        // "ListEvent-INSERT-25".
        return "ListEvent-"+getType()+
                "-" + (elements().size() < 10 ? elements() : elements().size());
    }
}
