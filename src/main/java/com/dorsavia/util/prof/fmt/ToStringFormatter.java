package com.dorsavia.util.prof.fmt;

/**
 * Context formatter that calls standard toString() method of the context value.
 */
public class ToStringFormatter implements ContextFormatter {

    @Override
    public void append(StringBuilder sb, Object context) {
        // A null context is appended as the text "null", the same as format returns.
        sb.append(context);
    }

    @Override
    public String format(Object context) {
        return String.valueOf(context);
    }

}
