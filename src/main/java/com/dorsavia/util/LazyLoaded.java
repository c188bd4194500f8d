/*
 * Declares load-on-demand objects: query loaded state, reset, and load contents, possibly
 * throwing.
 */
package com.dorsavia.util;

public interface LazyLoaded {

    public boolean isLoaded();
    public boolean reset();
    public void loadContents() throws Exception;

}
