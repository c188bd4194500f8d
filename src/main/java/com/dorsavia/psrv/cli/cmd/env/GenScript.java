/*
 * Implements the genScript command, which asks the server to generate a psrv-cli script, prints it
 * and can also download a zip of the files it references. The constructor registers the options.
 * selfExecute sorts the given options into URL query parameters or a POST body map using the two
 * name arrays. It then posts to the script endpoint and prints the reply's script field. When
 * produceZip is set, it fetches the file named in the reply and writes it to a sandboxed local
 * path.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.launchutils.Utils;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

@ServerSafe
public class GenScript extends Command{

    /**
     * Option names registered here must also appear in QUERY_OPTIONS or POST_OPTIONS for their
     * values to reach the server; produceZip and outputDir are in neither and are only read on the
     * client side.
     */
    GenScript() {
        super("genScript", false);
        setHelp("Generate psrv-cli script");
        addOption(new SimpleOption("commit").setHelp("Generate script after this commit"));
        addOption(new SimpleOption("commit2").setHelp("Generate script up to this commit"));
        addOption(new SimpleOption("envName").setHelp("Generate diff between current env and specified external env"));
        addOption(new BoolOption("invert").setHelp("Invert the script"));
        addOption(new SimpleOption("maxInlineFileSize").setHelp("Max size for inline files (default = 1kb)"));
        addOption(new BoolOption("generateHeader"));
        addOption(new BoolOption("singleLineProps"));
        addOption(new BoolOption("useInstanceId"));
        addOption(new BoolOption("enablePropertyFilter"));
        addOption(new SimpleOption("ignoredProperties").setHelp("Comma-separated list of properties to ignore. Must use -enablePropertyFilter"));
        addOption(new BoolOption("includeEnvProperties"));
        addOption(new BoolOption("includeHostProperties"));
        addOption(new BoolOption("produceZip").setHelp("Generate a zip file with files referenced in the generated script"));
        addOption(new SimpleOption("outputDir").setHelp("When produceZip is used, this option indicates the directory where the zip file should be produced"));
        
    }
    
    // Options passed as URL query parameters
    private static final String[] QUERY_OPTIONS = {"commit", "commit2", "envName", "invert"};
    // Options sent in the request body
    private static final String[] POST_OPTIONS = {
        "generateHeader", "singleLineProps", "useInstanceId", "maxInlineFileSize",
        "enablePropertyFilter", "ignoredProperties", "includeEnvProperties", "includeHostProperties"
    };

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = "/api/psrv-cli?";
        // Only options that were given (non-null) are sent, and because the two name arrays share
        // no entry, each goes either to the query string or to this body map, never both.
        Map postData = new HashMap();
        for (String opt : QUERY_OPTIONS) {
            Object value = context.getOption(opt);
            if (value != null) {
                // Values are appended as given, so commit=abc and invert=true produce
                // "/api/psrv-cli?&commit=abc&invert=true".
                url += "&"+opt+"="+value;
            }
        }        
        for (String opt : POST_OPTIONS) {
            Object value = context.getOption(opt);
            if (value != null) {
                postData.put(opt, value);
            }
        }
        // The reply is cast to a map holding a script field and, when a zip was requested, a
        // fileName field.
        Map reply = (Map)clt.post(url, postData);
        String script = (String)reply.get("script");
        println(script);
        if (context.getBool("produceZip")) {
            String fileName = (String)reply.get("fileName");
            url = "/api/psrv-cli/getFile/"+fileName;
            String outDir = (String)context.getOption("outputDir");
            // Without outputDir the file is resolved in the sandbox from the server-supplied name
            // alone; with it, under that directory.
            File out = outDir == null ? CLISandBoxedFiles.file(this, fileName) : CLISandBoxedFiles.file(this, outDir, fileName);
            // try-with-resources closes the download stream even if writing to the file throws.
            try (InputStream in = clt.getAndOpen(url)) {
                Utils.pipe(in, new FileOutputStream(out), true);
            }
        }
    }

}
