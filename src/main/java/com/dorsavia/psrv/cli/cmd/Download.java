/*
 * Implements the download command, which fetches one of three named jar files from the server and
 * saves it to a local path. askSafePath resolves the target from the output option or a default
 * name and checks before overwriting. Downloader then streams the HTTP response into that path.
 * Both helpers are static and take everything they need from their parameters, so they do not
 * depend on a Download instance.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class Download extends Command {

    /**
     * This string is both the argument's name and the regex that its value must match in full.
     */
    final String jarNames = "agent|launcher|psrv-cli";
    
    public Download () {
        super("download", false);
        addArgument(jarNames);
        addOption(new SimpleOption("output").setHelp("Path where you want the downloaded file to be saved. Must be the path to a file in an existing folder or an existing folder."));
        addOption(new BoolOption("force").setHelp("Overwrite file if it already exists."));
        setHelp("Download agent, launcher, or psrv-cli jar files (These require JDK 8 to run properly)");
    }

    @Override
    protected void selfExecute (ParseContext context) throws Exception {
        // matches() requires the whole argument to equal one of the names, so 'agent2' or 'psrv'
        // is rejected.
        if (!context.getArgument(jarNames).matches(jarNames) ) {
            throw new InvalidUsageException (this);
        }
        PsrvClient client = (PsrvClient) parent;
        SimpleClient clt = client.newHttpClient();
        // Example: 'download agent' saves agent.jar from /api/download/agent.jar.
        String dlFileName = context.getArgument(jarNames) + ".jar";
        Downloader (context, clt, dlFileName, "/api/download/" + dlFileName);
    }

    /**
     * Returns the path to write, or null when the file exists and overwriting is declined. An
     * output naming an existing folder gets defaultFileName appended; without the option, the
     * default name alone is resolved through CLISandBoxedFiles.
     */
    public static Path askSafePath(ParseContext context, String defaultFileName) throws Exception {
        Path outPath;
        if (context.getOption("output") != null) {
            Path outputOption = CLISandBoxedFiles.path(context.getCommand(), (String) context.getOption("output"));
            if (Files.isDirectory(outputOption)) {
                outputOption = CLISandBoxedFiles.path(context.getCommand(), outputOption.toString(), defaultFileName);
            }
            outPath = outputOption;
        } else {
            outPath = CLISandBoxedFiles.path(context.getCommand(), defaultFileName);
        }
        if (Files.exists(outPath)) {
            // A false answer returns null, and the caller then downloads nothing.
            if (!context.getOrAskBool("force", outPath.toAbsolutePath() + " already exists, would you like to overwrite it?")) {
                context.getCommand().println("Did not save file");
                return null;
            }
        }
        return outPath;
    }

    public static void Downloader(ParseContext context, SimpleClient clt, String defaultFileName, String url) throws Exception {
        Path outPath = askSafePath(context, defaultFileName);
        if (outPath == null) {
            // The user does not want to overwrite the file, and thus the file was not downloaded.
            return;
        }


        try (InputStream in = clt.getAndOpen(url)) {
            // REPLACE_EXISTING is needed because an existing file only reaches this point after
            // overwriting was approved.
            Files.copy(in, outPath, StandardCopyOption.REPLACE_EXISTING);
        }
        catch (NoSuchFileException e) {
            throw new InvalidUsageException(context.getCommand(), "The specified path does not exist.");
        }
        context.getCommand().println("File saved in " + outPath.toAbsolutePath());
    }
}
