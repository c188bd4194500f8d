/*
 * Kinds of instance, with helpers for two of them.
 */
package com.dorsavia.psrv.repo;

public enum  InstanceType {
    INSTANCE, TEMPLATE, CLONE;
    public boolean isClone() {return this==CLONE;}
    public boolean isTemplate() {return this==TEMPLATE;}
}
