/*
 * Implements extension upload. It resolves the zip path argument through CLISandBoxedFiles, then
 * posts the file to the upload endpoint with the file name and the allowNonFatal flag as query
 * parameters.
 */
package com.dorsavia.psrv.cli.cmd.ext;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.io.File;
import java.net.URLEncoder;

@ServerSafe
public class UploadExtension extends Command {
    public UploadExtension() {
        super("upload", false);
        addArgument("pathToZip");
        addOption(new BoolOption("allowNonFatalConflicts").setHelp("Allow extensions with non fatal conflicts to be set as default version."));
        setHelp("Upload an extension");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        boolean allowNonFatal = context.getBool("allowNonFatalConflicts", false);
        File dist = CLISandBoxedFiles.file(this, context.getArgument("pathToZip"));
        // The file name is URL-encoded as UTF-8 so that spaces or ampersands cannot break the
        // query string, for example "?fileName=my+ext.zip&allowNonFatal=false".
        clt.postFile("/api/uploadExtension?fileName=" + URLEncoder.encode(dist.getName(), "UTF-8") + "&allowNonFatal=" + allowNonFatal, dist);
    }

}
