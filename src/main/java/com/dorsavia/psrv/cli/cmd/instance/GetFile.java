/*
 * Downloads one file from a resolved entity under a given base URL. It either prints the body to
 * the console or streams it into a local file chosen with -file. The remote path is appended to
 * getTargetUrl plus "/file/".
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.io.Files;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.cmd.common.AbstractIdCommand;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class GetFile extends AbstractIdCommand {
    
    public GetFile(String baseUrl) {
        super("getFile",false,baseUrl);
        addArgument("path").setOptional(false);
        addOption(new SimpleOption("file").setHelp("Local path of file to download"));
        setHelp("Downloads a file. Use the -file option to indicate the destination file");
    }
    
    
    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        
        String path = context.getArgument("path");
        // The path is appended as typed, with no separator conversion.
        String url=getTargetUrl(id)+"/file/"+path;
        
        String dst=(String)context.getOption("file");
        // Without -file the whole body is fetched as text and printed.
        if ( dst==null ) {
            println(clt.get(url));
        } else { 
            File d = CLISandBoxedFiles.file(this, dst);
            // Parent directories are created first so opening the output stream does not fail on a
            // missing folder.
            Files.createEnclosingDir(d);
        
            // try-with-resources closes the HTTP input stream even if copying throws.
            try (InputStream in = clt.getAndOpen(url)) {
                Utils.pipe(in, new BufferedOutputStream(new FileOutputStream(d)), true);
            }
        }
    }
    
    protected String getTargetUrl(String id) {
        return "/api/env"+Urls.INSTANCE(id);
    }
}
