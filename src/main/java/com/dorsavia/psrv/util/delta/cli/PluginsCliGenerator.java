/*
 * Emits at most two lines for an instance's plugin changes: the instance prefix plus "
 * addPlugins", then the prefix plus " removePlugins", each followed by the affected plugin
 * instances. An empty set produces no line.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.psrv.util.delta.GenOptions;
import com.dorsavia.psrv.util.delta.InstanceRef;
import com.dorsavia.psrv.util.delta.PluginsDelta;

import java.util.Set;

public class PluginsCliGenerator {
    private final StringBuilder out;
    private final String instancePrefix;
    private final PluginsDelta delta;
    private final GenOptions options;

    PluginsCliGenerator(StringBuilder out, String instance, PluginsDelta delta, GenOptions options) {
        this.out = out;
        this.instancePrefix = instance;
        this.delta = delta;
        this.options = options;
    }

    public void generate() {
        generate(delta.getAdded(), " addPlugins");
        generate(delta.getRemoved(), " removePlugins");
    }

    private void generate(Set<InstanceRef> set, String command) {
        if(!set.isEmpty()){
            out.append(instancePrefix).append(command);
            // With ids the list is sorted, e.g. ids b and a give "<prefix> addPlugins a b".
            // Otherwise each instance is written as an InstanceAddress argument, in the set's own
            // iteration order.
            if(options.useInstanceId){
                set.stream().map(InstanceRef::getId).sorted().forEach(id->{
                    out.append(" ").append(id);
                });
            }else{
                set.forEach(instance->{
                    out.append(" ").append(InstanceAddress.argument(instance));
                });
            }
            out.append('\n');
        }
    }

}
