/*
 * Root "psrv-cli" command: it registers the global options and every subcommand and restricts
 * commands and options when running embedded on the server. It also owns the CLI configuration
 * read from CLI/config.xml under the home directory. The active profile, chosen by the profileName
 * setting, is loaded lazily from a directory of that name and cached until setProfileName clears
 * it. The prompt, the HTTP clients and the development-setup check all go through that profile,
 * and subcommands reach this object through get(Command).
 */
package com.dorsavia.psrv.cli;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.launchutils.HorizonHome;
import com.dorsavia.psrv.cli.annotations.cmd.Development;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.annotations.opt.DisabledOptionOnServer;
import com.dorsavia.psrv.cli.cmd.Configure;
import com.dorsavia.psrv.cli.cmd.Download;
import com.dorsavia.psrv.cli.cmd.EchoCmd;
import com.dorsavia.psrv.cli.cmd.EchoPragma;
import com.dorsavia.psrv.cli.cmd.Exec;
import com.dorsavia.psrv.cli.cmd.Host;
import com.dorsavia.psrv.cli.cmd.Login;
import com.dorsavia.psrv.cli.cmd.Logout;
import com.dorsavia.psrv.cli.cmd.Profile;
import com.dorsavia.psrv.cli.cmd.RunTool;
import com.dorsavia.psrv.cli.cmd.Status;
import com.dorsavia.psrv.cli.cmd.Vcs;
import com.dorsavia.psrv.cli.cmd.customers.CustomerCmd;
import com.dorsavia.psrv.cli.cmd.customers.Customers;
import com.dorsavia.psrv.cli.cmd.distrib.Distribution;
import com.dorsavia.psrv.cli.cmd.env.Env;
import com.dorsavia.psrv.cli.cmd.env.UploadKeys;
import com.dorsavia.psrv.cli.cmd.ext.Extension;
import com.dorsavia.psrv.cli.cmd.failover.Failover;
import com.dorsavia.psrv.cli.cmd.instance.Instance;
import com.dorsavia.psrv.cli.cmd.ivy.Resolver;
import com.dorsavia.psrv.cli.cmd.module.Module;
import com.dorsavia.psrv.cli.cmd.repo.Repository;
import com.dorsavia.psrv.cli.cmd.soa.SOACommands;
import com.dorsavia.psrv.cli.cmd.srv.Server;
import com.dorsavia.psrv.cli.cmd.tools.Tools;
import com.dorsavia.psrv.cli.cmd.user.User;
import com.dorsavia.psrv.cli.cmd.wrk.Workspace;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.opt.ProfileOption;
import com.dorsavia.psrv.cli.opt.SetHome;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.MainCommand;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.cmd.Help;
import com.dorsavia.psrv.cli.tool.opt.BreakOnErrorOption;
import com.dorsavia.psrv.cli.tool.opt.EchoOption;
import com.dorsavia.psrv.cli.tool.opt.StackTraceOption;

import java.io.File;
import java.io.IOException;

public class PsrvClient extends MainCommand {
    /**
     * CLI-wide settings (see S.Psrv), saved to config.xml by setProfileName.
     */
    private final Config cfg;
    /**
     * Null means the HorizonHome location is used instead.
     */
    private File home;
    private final  boolean isRunningOnServer;
    /**
     * Set only when running on the server, otherwise null.
     */
    private final File sandBoxedWorkspace;
    private final boolean supportsAnsiEscapeCodes;


    public PsrvClient(File workspace, Config cfg, boolean isRunningOnServer) {
        super("psrv-cli", true);
        this.isRunningOnServer = isRunningOnServer;
        this.sandBoxedWorkspace = isRunningOnServer ? workspace : null;
        // On the server, ANSI codes are always reported as supported; otherwise the inherited
        // check decides.
        this.supportsAnsiEscapeCodes = isRunningOnServer || super.isSupportsAnsiEscapeCodes();

        // The predicate runs per command at execution time, after cfg is assigned below, so
        // getProfile can be used. Commands marked Development are refused unless the profile's
        // stored setup, as last reported by the server, is DEVELOPMENT.
        addCommandExclusion(cmd -> hasAnnotation(cmd, Development.class) && !getProfile().isDevelopmentSetup(), c -> new IllegalArgumentException("The " + c.getName() + " command cannot be executed on the current server setup."));

        if (isRunningOnServer()) {
            // On the server only ServerSafe commands and Help may run, and options marked
            // DisabledOptionOnServer are refused.
            addCommandExclusion(cmd -> !hasAnnotation(cmd, ServerSafe.class) && !(cmd instanceof Help), c -> new IllegalArgumentException("The " + c.getName() + " command cannot be executed on server. Please use the standalone CLI executable for this."));
            addOptionExclusion(opt -> (hasAnnotation(opt, DisabledOptionOnServer.class)), o -> new IllegalArgumentException("The " + o.getName() + " option cannot be used on server. Please use the standalone CLI executable for this."));
        }
        // home must be set before the config lookup at the end, because getRoot depends on it.
        setHome(workspace);
        setHelp("Remotely manage the Process Server (psrv)");
        allowInteractive = true;
        addOption(new ProfileOption());
        addOption(new SetHome());
        addOption(new StackTraceOption());
        addOption(new EchoOption());
        addOption(new BreakOnErrorOption());
        addCommand(new Profile());
        addCommand(new Login());
        addCommand(new Logout());
        addCommand(new Configure());
        addCommand(new Host());
        addCommand(new Server());
        addCommand(new HeapDumpCmd());
        addCommand(new com.dorsavia.psrv.cli.cmd.process.Process());
        addCommand(new com.dorsavia.psrv.cli.cmd.pkg.Package());
        addCommand(new Workspace());
        addCommand(new Env());
        addCommand(new Instance());
        addCommand(new User());
        addCommand(new Extension());
        addCommand(new Module());
        addCommand(new Distribution());
        addCommand(new Resolver());
        addCommand(new Customers());
        addCommand(new CustomerCmd());
        addCommand(new Repository());
        addCommand(new Failover());
        addCommand(new Download());
        addCommand(new Exec());
        addCommand(new RunTool());
        addCommand(new Status());
        addCommand(new EchoPragma());
        addCommand(new EchoCmd());
        addCommand(new UploadKeys());
        addCommand(new Tools());
        addCommand(new Vcs());
        addCommand(new SOACommands());

        // This cfg is the constructor parameter, which shadows the field: a supplied config wins,
        // otherwise config.xml is parsed if it exists, else an empty config is created.
        if (cfg != null) {
            this.cfg = cfg;
        } else {
            File file = new File(getRoot(), "config.xml");
            if (file.exists()) {
                this.cfg = Configs.parseXml(file);
            } else {
                this.cfg = Configs.create();
            }
        }
    }

    @Override
    public ParseContext createExecContext(ParseContext parent) {
        return new PsrvContext(this, parent);
    }

    /**
     * Standalone entry: not on the server, no sandboxed workspace, and config read from disk.
     */
    public PsrvClient(File home) {
        this(home, null, false);
    }

    /**
     * Changing the name drops the cached profile, so the next getProfile opens the new profile
     * directory; persist also writes config.xml.
     */
    public void setProfileName(String profileName, boolean persist) {
        S.Psrv.PROFILE_NAME.set(cfg, profileName);
        if (persist) {
            cfg.saveAsXml(new File(getRoot(), "config.xml"));
        }
        psrvProfile = null;
    }

    public void setHome(String dir) {
        setHome(new File(dir));
    }

    public void setHome(File home) {
        this.home = home;
    }

    public String getProfileName() {
        return S.Psrv.PROFILE_NAME.get(cfg);
    }


    @Override
    protected String getPrompt(ParseContext context) {
        // Each prompt may make a status request to the server. A missing host shows NO_HOST, a
        // failed request shows DOWN, and a server that answers but has no session shows
        // NOT_LOGGED.
        PsrvProfile profile = getProfile();
        if (profile.getHost(false) == null) {
            return "psrv[" + getProfileName() + "-NO_HOST!]> ";
        }
        try {
            if (profile.isLoggedIn(this)) {
                return "psrv[" + getProfileName() + "]> ";
            }
        } catch (IOException ex) {
            return "psrv[" + getProfileName() + "-DOWN!]> ";
        }
        return "psrv[" + getProfileName() + "-NOT_LOGGED!]> ";
    }

    private PsrvProfile psrvProfile;
    /**
     * The profile is created with persistence on, so its setters write session.xml in
     * CLI/<profileName>.
     */
    public PsrvProfile getProfile() {
        if (psrvProfile == null) {
            psrvProfile = new PsrvProfile(new File(getRoot(), getProfileName()), true);
        }
        return psrvProfile;
    }

    /**
     * All CLI state lives under <home>/CLI.
     */
    public File getRoot() {
        File hs = getHorizonHome();
        return new File(hs, "CLI");
    }

    private File getHorizonHome() {
        return home != null ? home : HorizonHome.getHorizonHome();
    }

    public File getJarDir() {
        return new File(getHorizonHome(), "Jars");
    }

    public File getTmp() {
        return new File(getRoot(), "tmp");
    }

    /**
     * The profile throws ConfigException here when no host is set.
     */
    public SimpleClient newHttpClient() {
        PsrvProfile profile = getProfile();
        return profile.newHttpClient(this, true);
    }

    /**
     * Lets any subcommand reach the root client through its parent chain.
     */
    public static PsrvClient get(Command c) {
        return (PsrvClient) c.findParent(PsrvClient.class);
    }

    public boolean isRunningOnServer() {
        return isRunningOnServer;
    }

    public File getSandBoxedWorkspace() {
        return sandBoxedWorkspace;
    }


    @Override
    public boolean isSupportsAnsiEscapeCodes() {
        return supportsAnsiEscapeCodes;
    }
}
