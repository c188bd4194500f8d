/*
 * Routes hint lists for the server, for the current environment and for each user login, each
 * stored under the home directory's hints folder. User lists are made on first request and cached
 * by login. Environment analysis runs through a delayer on a shared timer, so environment and
 * settings events only schedule a recomputation instead of running it inline. When DISABLE_HINTS
 * is set, the lists still exist but get no analyzers and no delayer, so scheduling environment
 * analysis does nothing.
 */
package com.dorsavia.psrv.hint;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvSysProps;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.hint.manager.AgentAnalyzer;
import com.dorsavia.psrv.hint.manager.CheckNewServicePacks;
import com.dorsavia.psrv.hint.manager.EnvConfigAnalyzer;
import com.dorsavia.psrv.hint.manager.EnvPackagesAnalyzer;
import com.dorsavia.psrv.hint.manager.ExtensionAnalyzer;
import com.dorsavia.psrv.hint.manager.FailoverAnalyzer;
import com.dorsavia.psrv.hint.manager.MiscPsrvAnalyzer;
import com.dorsavia.psrv.hint.manager.UserHinter;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.timer.LLDelayer;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.ConcurrentHashMap;

public class HintRouter {


    private static final Log log = Logging.get(HintRouter.class);
    /**
     * Default minimum delay before an environment analysis, read once from PsrvSysProps when the
     * class loads.
     */
    private final static long HINT_DELAY = PsrvSysProps.getHintDelay();
    private final HintListManager psrvHints;
    private final HintListManager envHints;
    private final Path envRoot;
    private final ProcessServer srv;
    /**
     * Per-login user lists; computeIfAbsent on this concurrent map builds each login's list at
     * most once, even when callers race.
     */
    private final ConcurrentHashMap<String, HintListManager> userHints = new ConcurrentHashMap<>();
    /**
     * Stays null when hints are disabled; computeEnvHintsLater checks this before scheduling.
     */
    private LLDelayer envDelayer;
    /**
     * Starts at HINT_DELAY; setDelay changes it, and each later scheduling call reads the value
     * current at that time.
     */
    private long delay = HINT_DELAY;


    public HintRouter (ProcessServer srv) {
        Path root = srv.opt.getHome().toPath().resolve("hints");
        this.srv = srv;
        this.psrvHints = new HintListManager("psrv", root.resolve("server"));
        // Environment hints live under hints/env/<environment name>; deleteEnvHints uses envRoot's
        // parent to reach sibling environments.
        this.envRoot = root.resolve("env").resolve(srv.getEnvironment().getName());
        this.envHints = new HintListManager("env", envRoot);

        if (!Settings.DISABLE_HINTS.getBool(srv.opt.getConfig())) {
            psrvHints.addManager(srv.getStartScriptManager());
            psrvHints.addManager(new CheckNewServicePacks(srv));
            psrvHints.addManager(new MiscPsrvAnalyzer(srv));

            envHints.addManager(new EnvConfigAnalyzer(srv));
            envHints.addManager(new EnvPackagesAnalyzer(srv));
            envHints.addManager(new AgentAnalyzer(srv));
            envHints.addManager(new FailoverAnalyzer(srv));
            envHints.addManager(new ExtensionAnalyzer(srv));

            // The delayer runs computeEnvHints on this shared "Hints" timer once the requested
            // delay has passed.
            LLTimer timer = SharedTimer.get(srv.getContext().getAppContext(), "Hints", 500L);
            this.envDelayer = new LLDelayer(timer, this::computeEnvHints);
            // Environment events and settings changes both go through computeEnvHintsLater rather
            // than analyzing on the event thread.
            srv.getEnvironment().subscribeAll(e -> computeEnvHintsLater());
            srv.getEnvironment().subscribeSettings(__ -> computeEnvHintsLater());
        }
    }


    @SuppressWarnings ("WeakerAccess")
    public void setDelay (long delay) {
        this.delay = delay;
    }


    /**
     * Runs every environment analyzer under a notification titled "Analyzing environment..."; only
     * the delayer calls this.
     */
    private void computeEnvHints () {
        srv.notif.run("Analyzing environment...", envHints::computeHints);
    }


    public void computeEnvHintsLater () {
        if (envDelayer != null) {
            if (log.isDebugEnabled()) {
                log.debug("Will analyze env in (minimum) %dms", delay);
            }
            envDelayer.invokeWithDelay(delay);
        }
    }


    public HintListManager getPsrvHints () {
        return psrvHints;
    }


    public HintListManager getEnvHints () {
        return envHints;
    }


    public HintListManager getUserHints (String login) {
        // The lambda ignores its key and uses login directly; the first call for a login builds
        // and computes the list, and later calls return the cached one.
        return userHints.computeIfAbsent(login, (id) -> createUserHints(login));
    }


    /**
     * The list is named "user-" plus the login, which getHints parses back, and it is stored under
     * the environment's users folder, so user hints are kept per environment.
     */
    private HintListManager createUserHints (String login) {
        HintListManager list = new HintListManager("user-" + login, envRoot.resolve("users").resolve(login));
        if (!Settings.DISABLE_HINTS.getBool(srv.opt.getConfig())) {
            list.addManager(new UserHinter(srv.getEnvironment().getAuthManager(), login));
        }
        // Computed once here, even when hints are disabled and the list has no managers.
        list.computeHints();
        return list;
    }


    /**
     * Server hints compute at once, environment hints are only scheduled, and each known user's
     * list computes in turn; a login seen for the first time is computed twice, once in
     * createUserHints and again here.
     */
    public void computeHints () {
        psrvHints.computeHints();
        computeEnvHintsLater();
        srv.getEnvironment().getAuthManager().getUsers().forEach(u -> {
            // A failure for one user is logged and skipped, so the remaining users are still
            // processed.
            try {
                getUserHints(u.getLogin()).computeHints();
            } catch (Exception ex) {
                log.error(ex, "Error while computing hints for user %s", u.getLogin());
            }
        });
    }


    /**
     * Resets the server list, the environment list and only the given login's list; other users'
     * lists are untouched, and the login's list is created and computed first if it does not exist
     * yet.
     */
    public void resetHints (String login) {
        psrvHints.reset();
        envHints.reset();
        getUserHints(login).reset();
    }


    /**
     * Maps a list id back to its list: "psrv", "env", or "user-" followed by a login with the
     * five-character prefix stripped, so "user-ops" resolves to login "ops" and creates that list
     * if needed; any other id throws IllegalArgumentException.
     */
    public HintListManager getHints (String id) {
        switch (id) {
            case "psrv":
                return psrvHints;
            case "env":
                return envHints;
            default:
                if (id.startsWith("user-")) {
                    return getUserHints(id.substring(5));
                }
                throw new IllegalArgumentException(id);
        }
    }


    public void deleteEnvHints (String env) throws IOException {
        // Resolves a sibling of the current environment's folder by name, so any environment's
        // hints can be removed; a path that is missing or not a directory is ignored.
        File dir = envRoot.getParent().resolve(env).toFile();
        if (dir.isDirectory()) {
            Files.deleteRecursively(dir);
        }
    }
}
