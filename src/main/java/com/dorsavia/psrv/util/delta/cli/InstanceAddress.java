/*
 * Builds the text that picks out one module instance in generated CLI commands. There are three
 * forms: an "instance" prefix that selects it by module plus optional group, process and name
 * options; an "instance -id" prefix; and a query-style argument that lists it inside another
 * command. Every optional value goes through maybeAppend, which skips null or empty values and
 * URL-encodes the others.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.psrv.common.URLEncodeUtil;
import com.dorsavia.psrv.util.delta.InstanceRef;

class InstanceAddress {

    static String cmdPrefixWithName(InstanceRef inst, boolean useNameBefore, boolean useProcessNameBefore) {
        StringBuilder sb = new StringBuilder("instance ");
        sb.append("-module ").append(inst.getModule());

        maybeAppendOption(sb, "groupId", inst.getGroupId());
        String processName=null;
        // When asked for, the process name from before the change is tried first, and a null falls
        // back to the current one, so the option can still be emitted.
        if(useProcessNameBefore)processName=inst.getProcessNameBefore();
        if(processName==null)processName=inst.getProcessName();
        maybeAppendOption(sb, "processName", processName);

        // Example: module m, group g, no process name, name n gives "instance -module m -groupId g
        // -name " followed by the encoded n.
        maybeAppendOption(sb, "name", useNameBefore?inst.getNameBefore():inst.getName());
        return sb.toString();
    }

    static String cmdPrefixWithId(InstanceRef inst, boolean useNameBefore) {
        StringBuilder sb = new StringBuilder("instance ");
        // Despite the parameter name, true picks the id from before the change, not a name.
        sb.append("-id ").append(useNameBefore?inst.getIdBefore():inst.getId());
        return sb.toString();
    }

    public static String argument(InstanceRef inst) {
        StringBuilder sb = new StringBuilder();
        sb.append("module=").append(inst.getModule());
        maybeAppendArgument(sb, "groupId", inst.getGroupId());
        maybeAppendArgument(sb, "processName", inst.getProcessName());
        maybeAppendArgument(sb, "name", inst.getName());
        return sb.toString();
    }

    private static void maybeAppendOption(StringBuilder sb, String opt, String val) {
        maybeAppend(sb, opt, val, " -", " ");
    }

    private static void maybeAppendArgument(StringBuilder sb, String opt, String val) {
        maybeAppend(sb, opt, val, "&", "=");
    }

    private static void maybeAppend(StringBuilder sb, String opt, String val, String optSeparator, String valueSeparator) {
        // A null or empty value leaves the builder untouched, so an absent group, process or name
        // produces no dangling separator; encode is given "option <opt>" as a label for the value.
        if(val!= null && !val.isEmpty()){
            sb.append(optSeparator).append(opt).append(valueSeparator).append(URLEncodeUtil.encode("option "+opt, val));
        }
    }

}
