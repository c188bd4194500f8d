/*
 * Recursively deletes one environment directory that sits beside the agent's own env directory.
 * The work runs inside a Promise.
 */
package com.dorsavia.agent;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.io.Files;

import java.io.File;
import java.nio.file.Path;

public class DeleteEnvRequestHandler {

    private final Agent agent;

    public DeleteEnvRequestHandler(Agent agent) {
        this.agent = agent;
    }

    public Promise<String> exec(String env) {
        return Promise.apply(() -> {
            final Path base = agent.getEnvDir().getParent().normalize();
            final Path resolved = base.resolve(env).normalize();
            // Example: base /x/envs. "a" gives /x/envs/a and is deleted. "../y" gives /x/y and is
            // rejected. "" or "." gives the base and is rejected.
            if (!resolved.startsWith(base) || resolved.equals(base))
                throw new IllegalArgumentException("Invalid env: " + env);
            final File dir = resolved.toFile();
            Files.deleteRecursively(dir);
            return "";
        });
    }
}
