/*
 * Implements uploadKeys, which streams a local keys file to the server as a binary upload.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.io.InputStream;

@ServerSafe
public class UploadKeys extends Command{

    public UploadKeys() {
        super("uploadKeys", false);
        addOption(new SimpleOption("file").setHelp("Local path of keys file to upload"));
        setHelp("Path of the xml containing the keys");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        // The path comes from the file option and is opened through the CLI sandbox rather than
        // directly.
        String keysPath = (String)context.getOption("file");
        // try-with-resources closes the file stream once the upload call returns or throws.
        try (InputStream open = CLISandBoxedFiles.open(this, keysPath)) {
            clt.uploadBinary("/api/env/uploadKeys", open);
        }
    }

}
