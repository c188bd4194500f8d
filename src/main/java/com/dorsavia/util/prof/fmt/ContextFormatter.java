package com.dorsavia.util.prof.fmt;

/**
 * Describes the utility that converts a context attached to the given TimeInfo into a string.
 * Contexts may be of any type. Values of some specific classes should produce shorter strings
 * than produced by default toString method of their class.
 */
public interface ContextFormatter {

    /**
     * Convert any supported context to a string requires a temporary StringBuilder to perform its job.
     * @param sb where resulting string should be produced
     * @param context object that needs to be converted
     */
    void append(StringBuilder sb, Object context);

    /**
     * Convert any supported context to a string.
     * @param context object that needs to be converted
     * @return resulting string for the supported context.
     */
    String format(Object context);

}
