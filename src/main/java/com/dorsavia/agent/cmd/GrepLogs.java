/*
 * Searches a run's stdout for lines matching a regular expression and returns the last 100
 * matching lines, newline-joined, as bytes. The keywords WARN and ERROR map to preset patterns;
 * any other value is compiled as given.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.LocalRunInfo;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class GrepLogs extends Command<Agent> {

    static final String WARN = "WARN";
    /**
     * Because find is used rather than a full match, this catches lines containing ERROR and stack
     * trace lines that begin with a tab and "at ".
     */
    static final String ERROR = "(ERROR|^\tat )";

    public GrepLogs(Agent agent) {
        super(agent, "GrepLogs", CSConst.REQ_GREP_LOGS);
    }

    @Override
    protected byte[] query0(Object req) throws Exception {
        Map<String, ?> map = (Map<String, ?>) req;
        String processId = (String) map.get("processId");
        String pattern = (String) map.get("pattern");
        int runId = (Integer) map.get("runId");

        Path processDir = Paths.get(parent.getProcessDir().getAbsolutePath(), processId);
        LocalRunInfo info = RunUtils.open(processDir.toFile(), runId);
        if (info == null)
            throw new RuntimeException("Run info not found");

        Pattern p = Pattern.compile(getPattern(pattern));
        try (Stream<String> lines = Files.lines(info.toPath(info.stdout))) {
            // getBytes encodes with the platform default charset.
            return lines.filter(s -> p.matcher(s).find()).collect(joinLastN(100, "\n")).getBytes();
        }
    }

    private String getPattern(String pattern) {
        switch (pattern) {
        case "WARN":
            return WARN;
        case "ERROR":
            return ERROR;
        default:
            return pattern;
        }
    }

    // Joins only the last n elements of the stream
    static <T extends CharSequence> Collector<T, ?, String> joinLastN(int n, CharSequence delim) {
        return Collector.of(
                ArrayDeque<T>::new,
                (acc, t) -> {
                    // Keeps a window of at most n items by dropping the oldest before adding, e.g.
                    // with n = 2 the input a, b, c leaves b, c.
                    if (acc.size() == n) {
                        acc.pollFirst();
                    }
                    acc.add(t);
                },
                (acc1, acc2) -> {
                    // When merging parallel parts acc1 holds the earlier items, so its newest ones
                    // are pushed in front of acc2 until n are held; e.g. n = 3, acc1 = [a, b],
                    // acc2 = [c, d] gives [b, c, d].
                    while (acc2.size() < n && !acc1.isEmpty()) {
                        acc2.addFirst(acc1.pollLast());
                    }
                    return acc2;
                },
                x -> x.stream().collect(Collectors.joining(delim))
        );
    }
}
