/*
 * Keeps a many-to-many relation between U and O values in two mirrored SetMaps, plus a set of
 * super objects related to every O. Mutators are synchronized and mark the state dirty; init then
 * builds an O-to-array snapshot that getRelated reads without locking, so init must run after the
 * last change and before lookups. isRelated queries the live sets and needs no init.
 */
package com.dorsavia.util.rel;

import com.dorsavia.util.Empty;
import com.dorsavia.util.Python;
import com.dorsavia.util.SetMap;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultManager<U, O> implements RelationshipManager<U, O> {

    private final String name;
    private final SetMap<U, O> u2o;
    private final SetMap<O, U> o2u;
    private final Set<U> supers;
    private final Class<U> uclass;
    private final U[] empty;

    /**
     * Volatile so that the unsynchronized getRelated sees the arrays and the flag that init
     * publishes.
     */
    private volatile U[] superArray;
    private volatile Map<O, U[]> related;
    private volatile boolean dirty;

    public DefaultManager(String name, Class<U> uclass, Class<O> oclass) {
        this.name = name;
        this.u2o = new SetMap<U, O>();
        this.o2u = new SetMap<O, U>();
        this.supers = new HashSet<U>();
        this.related = new HashMap<O, U[]>();
        this.dirty = true;

        this.uclass = uclass;
        this.empty = Empty.array(uclass);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized void addRelation(U u, O o) {
        if (u == null || o == null) {
            throw new NullPointerException();
        }

        u2o.put(u, o);
        o2u.put(o, u);
        dirty = true;
    }

    @Override
    public synchronized void removeRelation(U u, O o) {
        u2o.remove(u, o);
        o2u.remove(o, u);
        dirty = true;
    }

    @Override
    public synchronized void addSuperObject(U u) {
        if (u == null) {
            throw new NullPointerException();
        }

        supers.add(u);
        dirty = true;
    }

    @Override
    public synchronized void init() {
        Map<O, U[]> rel = new HashMap<O, U[]>();

        for (O o : o2u.keySet()) {
            HashSet<U> us = new HashSet<U>();
            us.addAll(o2u.getSet(o));
            us.addAll(supers);
            // Each entry merges the O's own users with every super object, so with a related to x
            // and super s, x maps to an array holding a and s; the HashSet drops a duplicate when
            // a is also a super object.
            rel.put(o, us.toArray((U[]) Array.newInstance(uclass, us.size())));
        }

        superArray = supers.toArray(empty);
        related = rel;
        dirty = false;
    }

    @Override
    public synchronized boolean isRelated(U u, O o) {
        return supers.contains(u) || u2o.contains(u, o);
    }

    @Override
    public U[] getRelated(O o) {
        if (dirty) {
            throw new IllegalStateException("Call init() first");
        }
        // An O with no relations has no snapshot entry, so related.get returns null here.
        return Python.or(related.get(o), superArray);
    }
}
