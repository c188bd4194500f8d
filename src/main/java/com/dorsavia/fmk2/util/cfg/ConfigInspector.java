package com.dorsavia.fmk2.util.cfg;

/**
 * An inspector used when copying nodes between configs.
 * 
 *
 */
public interface ConfigInspector {

    /**
     * By default the node and definition are ignored and only the name is passed on.
     */
    default String inspect(Config node, Property<?> property, String value) {
        return inspect(property.getName(), value);
    }
    
    /**
     * The returned string replaces the value in the copy.
     */
    String inspect(String property, String value);
}
