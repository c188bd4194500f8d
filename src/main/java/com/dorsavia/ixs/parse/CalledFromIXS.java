package com.dorsavia.ixs.parse;

/**
 * Annotation denoting a method that is called internally
 * from within the IXS engine and should thus not be deleted.
 */
public @interface CalledFromIXS
{
}
