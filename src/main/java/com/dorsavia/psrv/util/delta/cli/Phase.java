/*
 * Lists the generation phases; INSTALL is the only value and the only one InstanceCliGenerator
 * accepts.
 */
package com.dorsavia.psrv.util.delta.cli;

public enum Phase{
    INSTALL
}
