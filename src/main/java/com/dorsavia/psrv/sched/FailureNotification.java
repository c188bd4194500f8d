/*
 * Builds and sends a crash email for a process, using a text template read from the classpath as
 * UTF-8 when the object is created. sendCrashMail reads the process's last run record and maps
 * template variable names to lazy suppliers. It then replaces ${name} placeholders and hands the
 * subject and body to the mail sender. A supplier runs only when its placeholder appears in the
 * template, so the agent is only asked for log tails if the template uses them. Any exception
 * while sending is logged and not rethrown.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.agent.cmd.dto.FileInfo;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.repo.Process;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FailureNotification {

    private static final Log log = Logging.get(FailureNotification.class);
    /**
     * Captures everything between "${" and the first "}"; an empty "${}" also matches.
     */
    private static final Pattern EXPRESSION_PATTERN = Pattern.compile("\\$\\{([^}]*)}");

    private final MailNotification mailing;
    private final BusAgentManager agentManager;
    private final Supplier<String> hostUrl;
    private final String template;

    public FailureNotification(ProcessServer srv, BusAgentManager agentManager) throws IOException {
        mailing = new MailNotification(srv);
        this.agentManager = agentManager;
        // The method reference fetches the server URL at each use rather than once here.
        hostUrl = srv.opt::getServerUrl;

        try (InputStream in = getClass().getResourceAsStream("/com/dorsavia/psrv/crash_mail_template.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // An IOException while reading the template propagates out of the constructor.
            Files.pipe(in, out);
            template = out.toString("UTF-8");
        }
    }

    public void sendCrashMail(ProcessStatus ps, Process process) {
        try {
            log.info("Sending mail about the crash of process %s", ps.processId);
            RunInfo run = agentManager.getPersist().readRunInfo(ps.processId, ps.lastRun);

            Map<String, Supplier<String>> vars = new HashMap<>();

            vars.put("processName", process::getName);
            vars.put("runDir", run.runDir::getPath);
            vars.put("stopDate", () -> String.valueOf(run.stop));
            vars.put("commandLine", () -> String.join("\n", run.cmdline));

            // Directories are skipped; each file URL goes on its own line.
            vars.put("updatedFilesUrl", () -> run.updatedFiles
                    .stream()
                    .filter(f -> !f.isDir)
                    .map(f -> urlForFile(f, run))
                    .collect(Collectors.joining("\n")));

            vars.put("tailLogs", () -> tailLog(run));

            String body = substitute(template, vars);
            String subject = process.getName() + " crashed";
            mailing.sendMail(subject, body);

        } catch (Exception e) {
            log.error(e, "Error while sending crash mail about %s", ps.processId);
        }
    }

    private String urlForFile(FileInfo fileInfo, RunInfo runInfo) {
        String baseUrl = hostUrl.get();

        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }

        return baseUrl + "file/" + runInfo.hostId + "/" + runInfo.processId + "/" + runInfo.id + "/" + fileInfo.path;
    }


    private String tailLog(RunInfo info) {
        // With no agent session for the run, no log tail is fetched at all.
        BusAgentSession session = agentManager.getAgentForRunId(info.processId, info.id);

        if (session == null) {
            return "No log available because agent is currently offline.";
        }

        StringBuilder b = new StringBuilder();
        Stream.of(info.stdout, info.stderr)
              .filter(FileInfo::exists)
              .forEach(f -> {
                  // A failed tail for one file appends an error line and moves on to the other
                  // file.
                  try {
                      b.append("\n").append(f.path).append("\n");
                      b.append(new String(session.tailFile(info.processId, f.path, 300), StandardCharsets.UTF_8));

                  } catch (Exception e) {
                      b.append("Error while getting ").append(f.path);

                  }
                  b.append("\n");
              });

        // The builder is empty only when neither stdout nor stderr exists.
        if (b.length() == 0) {
            return "No log available";
        }

        return b.toString();
    }

    /**
     * Copies the text between matches and replaces each known name with its supplier's result,
     * calling the supplier once per occurrence. Unknown placeholders are kept as written. Example:
     * "Hi ${a} ${b}" with a mapped to "x" gives "Hi x ${b}".
     */
    static String substitute(String expression, Map<String, Supplier<String>> properties) {
        StringBuilder result = new StringBuilder(expression.length());
        int i = 0;
        Matcher matcher = EXPRESSION_PATTERN.matcher(expression);

        while (matcher.find()) {
            result.append(expression, i, matcher.start());

            String property = matcher.group();
            property = property.substring(2, property.length() - 1);

            if (properties.containsKey(property)) {
                property = properties.get(property).get();

            } else {
                property = matcher.group();
            }

            result.append(property);
            i = matcher.end();
        }

        result.append(expression.substring(i));
        return result.toString();
    }


}
