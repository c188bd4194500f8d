/*
 * Contract for a named U-to-O relation with super objects and an init step before getRelated
 * lookups.
 */
package com.dorsavia.util.rel;

public interface RelationshipManager<U, O> {

    public String getName();

    public void addRelation(U u, O o);

    public void removeRelation(U u, O o);

    public void addSuperObject(U u);

    public void init();

    public boolean isRelated(U u, O o);

    public U[] getRelated(O o);

}
