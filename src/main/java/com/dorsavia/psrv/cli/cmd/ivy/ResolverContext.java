/*
 * Parse context for the resolver command that turns its options into a filter over resolver maps.
 */
package com.dorsavia.psrv.cli.cmd.ivy;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.Map;
import java.util.function.Predicate;

@ServerSafe
public class ResolverContext extends ParseContext {

    public ResolverContext(Command cmd, ParseContext parent){
        super(cmd, parent);
    }

    /**
     * Throws IllegalArgumentException when no id option was given, instead of returning null.
     */
    public String getId() {
        String id = (String) getOption("id");
        if( id==null ) {
            throw new IllegalArgumentException("Please specify ID");
        }
        return id;
    }

    /**
     * ANDs one equality test per option with a non-null value; e.g. id=r1 and name=x keep only
     * maps whose "id" is "r1" and "name" is "x". A map missing either key fails, and with no
     * options set every map passes.
     */
    public Predicate<Map> getPredicate() {
        Predicate<Map> containerPred = __ -> true;
        for( String optionName : getOptions().keySet()) {
            Object value = getOption(optionName);
            if( value != null ) {
                containerPred = containerPred.and(m -> value.equals(m.get(optionName)));
            }
        }
        return containerPred;
    }
}
