package com.dorsavia.util;

/**
 * ClassFinder calls keep with the class file path before loading, and filter on the loaded class.
 */
public interface ClassFilter {

    /**
     * Indicate if a specific class has to be returned or should be filtered out
     * @return true if specified class should be filtered out of results
     */
    boolean filter(Class<?> aClass);

    /**
     * Choose if the class resource will be kept before attempting to load it
     * @return true if the class resource should be loaded
     */
    boolean keep(String clsResource);
}
