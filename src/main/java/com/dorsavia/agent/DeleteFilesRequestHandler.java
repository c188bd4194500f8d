/*
 * Deletes the listed paths under a process's directory, in order, and stops at the first failure.
 * Errors go into the response instead of failing the promise: index counts deleted paths and error
 * holds the failure's text.
 */
package com.dorsavia.agent;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.RmRemoteFiles;
import com.dorsavia.util.zip.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;

public class DeleteFilesRequestHandler {

    private static final Log log = Logging.get(DeleteFilesRequestHandler.class);

    private final Agent agent;

    public DeleteFilesRequestHandler(final Agent agent) {
        this.agent = agent;
    }

    public Promise<RmRemoteFiles.Response> exec(RmRemoteFiles req) {
        return Promise.of(() -> {
            final Path root = agent.getProcessPath(req.processId);
            final var res = new RmRemoteFiles.Response();
            
            try
            {
                for (String path : req.paths)
                {
                    final Path resolved = root.resolve(path);
                    // A path that resolves outside the process root, such as "../other", is
                    // rejected before anything is touched.
                    if (!FileUtil.isUnder(resolved, root))
                        throw new IllegalArgumentException("Invalid path");
                    
                    final File file = resolved.toFile();
                    if (!file.exists())
                        throw new FileNotFoundException("File does not exist: " + file);

                    log.info("Deleting %s", file);
                    FileUtil.delete(file);
                    // Example: with three paths and the second missing, index ends at 1, error is
                    // set, and the third path is not tried.
                    ++res.index;
                }
            }
            catch (Exception e)
            {
                log.error(e);
                res.error = e.toString();
            }
            
            return res;
        });
    }
}
