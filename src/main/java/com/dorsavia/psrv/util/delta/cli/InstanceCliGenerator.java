/*
 * Writes the CLI commands that move one module instance from its old state to its new one,
 * appending them to a buffer shared with the caller. For INSTALL, generate follows a fixed order:
 * an id header comment unless ids are used, a possible duplicate or rename command, instance and
 * adapter config, files, plugin additions and removals, then each updated plugin's config. Every
 * command starts with cmdPrefix, which addresses the instance by id when options.useInstanceId is
 * set and otherwise by module, group, process and name through InstanceAddress.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.psrv.common.URLEncodeUtil;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.delta.ConfigDelta;
import com.dorsavia.psrv.util.delta.GenOptions;
import com.dorsavia.psrv.util.delta.InstanceDelta;
import com.dorsavia.psrv.util.delta.PluginsDelta;

public class InstanceCliGenerator {

    private final InstanceDelta inst;
    private final StringBuilder out;
    private final GenOptions options;
    private final Zipper zip;

    /**
     * The buffer and zipper belong to the caller and are handed on to the nested generators.
     */
    InstanceCliGenerator(InstanceDelta inst, StringBuilder out, GenOptions options, Zipper zip) {
        this.inst=inst;
        this.out=out;
        this.options = options;
        this.zip=zip;
    }

    public void generate(Phase phase) {
        switch(phase){
            case INSTALL:
                if(!options.useInstanceId) {
                    genHeader();
                }
                // A clone whose parent was also cloned gets no duplicate command of its own, and
                // because cloned instances skip genProps, only non-cloned instances can be
                // renamed.
                if (inst.isCloned()) {
                    if (!inst.isParentCloned()) {
                        genClone();
                    }
                }else{
                    genProps();
                }
                gen(inst.getConfig(), false);
                gen(inst.getAdapterConfig(), true);
                genFiles();
                genPlugins();
                genPluginConfigs();
                break;
            // Any phase other than INSTALL throws.
            default:
                throw new IllegalStateException(phase.toString());
        }
    }

    private void genPlugins() {
        PluginsDelta plugins = inst.getPluginsDelta();
        if(plugins != null){
            new PluginsCliGenerator(out, cmdPrefix(), plugins, options).generate();
        }
    }

    private void genPluginConfigs() {
        inst.getPlugins().getUpdated().forEach((name, config) -> {
            new ConfigCliGenerator(config, out, String.join(" ", cmdPrefix(), "pluginConfig", name), options).generate();
        });
    }

    private void genClone() {
        ConfigDelta props = inst.getInstanceProps();
        // The source of the duplicate is addressed by its previous name, process name and id, and
        // the new name is read from the updated NAME property.
        out.append(cmdPrefix(true, true, true)).append(" duplicate -name ").append(S.ModuleInstance.NAME.get(props.getUpdatedProps())).append('\n');
    }

    private void genProps() {
        ConfigDelta props = inst.getInstanceProps();
        if(props.isChanged()){
            if(S.ModuleInstance.NAME.isSet(props.getUpdatedProps())){
                // The rename addresses the instance by its previous name but by its current
                // process name and current id.
                out.append(cmdPrefix(true,false,false)).append(" rename ").append(URLEncodeUtil.encode("name", S.ModuleInstance.NAME.get(props.getUpdatedProps()))).append('\n');
            }
        }

    }

    private void genFiles() {
        // The file generator receives the prefix files/instances/<current id>/ together with the
        // zipper.
        new FileCliGenerator(inst.getFiles(), out, cmdPrefix(), zip, options, "files/instances/"+inst.getId()+"/").generate();
    }

    private void gen(ConfigDelta config, boolean adapter){
        if(config == null){
            return;
        }
        // For adapter config the command becomes "<prefix> config -adapter"; a null config returns
        // above and emits nothing.
        String command = cmdPrefix()+" config";
        if(adapter){
            command+=" -adapter";
        }
        new ConfigCliGenerator(config, out, command, options).generate();
    }

    private void genHeader(){
        out.append("# instance -id ").append(inst.getId()).append('\n');
    }

    private String cmdPrefix() {
        // The default prefix uses the current name and process name but the id from before the
        // change.
        return cmdPrefix(false,false,true);
    }

    private String cmdPrefix(boolean useNameBefore, boolean useProcessNameBefore, boolean useIdBefore) {
        if(options.useInstanceId) {
            return InstanceAddress.cmdPrefixWithId(inst,useIdBefore);
        }
        return InstanceAddress.cmdPrefixWithName(inst,useNameBefore,useProcessNameBefore);
    }

}
