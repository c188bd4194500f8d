/*
 * Deletes one file from an instance by sending an HTTP DELETE to the target URL followed by /file/
 * and the given path.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.AbstractIdCommand;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.nio.file.Path;
import java.nio.file.Paths;

@ServerSafe
public class RemoveFile extends AbstractIdCommand {
    
    /**
     * Deletes a file from the target.
     */
    public RemoveFile(String baseUrl) {
        super("removeFile",false,baseUrl);
        addArgument("path").setOptional(false);
        setHelp("Removes a file.");
    }
    
    
    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        
        Path p = Paths.get(context.getArgument("path"));
        
        // Backslashes become slashes, so logs\old.txt maps to /file/logs/old.txt.
        String url=getTargetUrl(id)+"/file/"+p.toString().replace("\\","/");
        clt.delete(url);
    }
    
    /**
     * Subclasses may override this to change the base; here it is /api/env followed by the
     * instance path from Urls.INSTANCE.
     */
    protected String getTargetUrl(String id) {
        return "/api/env"+Urls.INSTANCE(id);
    }

}
