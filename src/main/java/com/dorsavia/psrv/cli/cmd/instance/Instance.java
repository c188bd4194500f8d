/*
 * Top-level "instance" command that groups every module-instance subcommand and can run
 * interactively. Its options (multi, id, name, module, packageId, groupId, processId, processName
 * and exceptProcessName) describe which instances to match. They are held in a SelectionContext
 * created for each execution, which the subcommands read as their parent context. The interactive
 * prompt shows a summary of that selection.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.cmd.process.UploadFileToAgent;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

@ServerSafe
public class Instance extends Command {

    public Instance() {
        super("instance",true);

        setHelp("Manage module instances");
        allowInteractive=true;

        addCommand(new ListInstance());
        addCommand(new RenameInstance());
        addCommand(new DuplicateInstanceCmd());
        addCommand(new UpdateConfig());
        // SetTargets is registered under three names, each with its own help text.
        // AddRemovePlugins below is registered the same way, and there the name becomes the URL
        // segment.
        addCommand(new SetTargets("setTargets")
                .setHelp("Set a plugin's targets. Arguments expected: a list of module instance IDs"));
        addCommand(new SetTargets("addTargets")
                .setHelp("Add targets to a plugin. Arguments expected: a list of module instance IDs"));
        addCommand(new SetTargets("removeTargets")
                .setHelp("Remove targets from a plugin. Arguments expected: a list of module instance IDs"));
        addCommand(new AddRemovePlugins("addPlugins")
                .setHelp("Add plugins to an instance. Arguments expected: a list of plugin instance IDs"));
        addCommand(new AddRemovePlugins("removePlugins")
                .setHelp("Remove plugins from an instance. Arguments expected: a list of plugin instance IDs"));
        addCommand(new AddNode());
        // The file commands take their base URL explicitly, so the same classes can serve other
        // entity types.
        addCommand(new AddFile("/api/env/instance"));
        addCommand(new GetFile("/api/env/instance"));
        // The second argument fills the help text and the "/api/env/<type>/<id>" URL in ListFiles.
        addCommand(new ListFiles("/api/env/instance","instance"));
        addCommand(new PluginConfig());
        addCommand(new RemoveFile("/api/env/instance"));
        addCommand(new UploadFileToAgent(UploadFileToAgent.Type.instance));
        
        // Without -multi a selection matching several instances is an error, so a command touches
        // one instance unless this flag is set.
        addOption(new BoolOption("multi").setHelp("Execute command on all matching instances (otherwise, an error occurs if several instances match)"));
        
        // -id is a regular expression only when -multi is also given.
        addOption(new SimpleOption("id").setHelp("Apply to instance matching given ID. Can be a regex is -multi is present"));
        addOption(new SimpleOption("name").setArgumentName("REGEX").setHelp("Match module instances with matching name, eg. 'cu-unit1' or 'aos-unit2'"));
        addOption(new SimpleOption("module").setHelp("Match instances of module with specified name, e.g. 'compact-unit-module' or 'hmm-broker'"));
        addOption(new SimpleOption("packageId").setHelp("Match module instances from given package"));
        addOption(new SimpleOption("groupId").setHelp("Match module instances in given process group (i.e. package instance)"));
        addOption(new SimpleOption("processId").setArgumentName("PROCESS_ID").setHelp("Match module instances in process with given id"));
        addOption(new SimpleOption("processName").setArgumentName("REGEX").setHelp("Match module instances in process with given name"));
        addOption(new SimpleOption("exceptProcessName").setArgumentName("REGEX").setHelp("Exclude module instances with container matching given process name"));

    }

    /**
     * The context stores the selection options against the instance endpoint; subcommands cast
     * their parent context to SelectionContext, so this override must stay.
     */
    @Override
    public ParseContext createExecContext(ParseContext parent) {
        return new SelectionContext(this,parent,"/api/env/instance");
    }

    @Override
    protected String getPrompt(ParseContext context) {
        // With selection detail "name=cu" the prompt ends with "instance[name=cu]> " after the
        // inherited prefix.
        return getSuperPrompt(context)+getName()+"["+((SelectionContext)context).getPromptDetail()+"]> ";
    }
}
