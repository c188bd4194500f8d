/*
 * Describes one positional argument by name, with optional and repeatable flags set through
 * chainable setters. toString renders it for usage text. get reads its value from a ParseContext
 * and rejects a missing value unless the argument is optional.
 */
package com.dorsavia.psrv.cli.tool;

public class Argument           {



    private final String name;
    private boolean optional;
    private boolean repeatable;

    public Argument(String name) {
        this.name = name;
    }

    public Argument setOptional(boolean optional) {
        this.optional = optional;
        return this;
    }

    @Override
    public String toString() {
        // E.g. for the name "id": "<id>" when mandatory, "[id...]" when optional and repeatable.
        String n = name;
        if( repeatable )
            n = n + "...";
        if( optional )
            return "[" + n + "]";
        else
            return "<" + n + ">";
    }

    public Argument setRepeatable(boolean repeatable) {
        this.repeatable = repeatable;
        return this;
    }

    public String get(ParseContext context) {
        final String val = context.getArgument( name );
        // For a mandatory argument an empty string counts as missing, the same as null. An
        // optional argument may return either one.
        if( !optional && (val == null || val.isEmpty()) )
            throw new IllegalArgumentException( name + " is required" );

        return val;
    }

    public boolean isOptional() {
        return optional;
    }

    public boolean isMandatory() {
        return !optional;
    }

    public boolean isRepeatable() {
        return repeatable;
    }

}
