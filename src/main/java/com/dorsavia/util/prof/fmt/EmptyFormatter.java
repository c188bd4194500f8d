package com.dorsavia.util.prof.fmt;

/**
 * Context formatter that produces an empty string regardless of the given context object.
 */
public class EmptyFormatter implements ContextFormatter {

    /**
     * Adds nothing to the builder, so no context text appears for any input.
     */
    @Override
    public void append(StringBuilder sb, Object context) {
    }

    @Override
    public String format(Object context) {
        return "";
    }

}
