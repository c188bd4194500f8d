/*
 * Uploads one file to a resolved instance, either as inline text or as a local file streamed in
 * binary form. The remote path is built with Paths and its separators are turned into forward
 * slashes. Inline contents go as a {"data": text} post to a /file/<path> URL. A local file instead
 * goes to /fileUpload, with the path as the encoded "name" query parameter. getTargetUrl supplies
 * the prefix for both URLs.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.AbstractIdCommand;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@ServerSafe
public class AddFile extends AbstractIdCommand {

    
    public AddFile(String baseUrl) {
        super("addFile",false,baseUrl);
        addArgument("path").setOptional(false);
        addArgument("contents").setOptional(true);
        addOption(new SimpleOption("file").setHelp("Local path of file to upload"));
        setHelp("Uploads a file. Use the -file option to indicate which file to upload, or you can embed the file in command using the << EOF notation.");
    }
    
    
    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        
        Path p = Paths.get(context.getArgument("path"));
        
        // Replacing backslashes keeps the path usable as URL segments when the client runs on
        // Windows. There Paths turns "conf/app.xml" into "conf\app.xml", which this maps back to
        // "/file/conf/app.xml".
        String url=getTargetUrl(id)+"/file/"+p.toString().replace("\\","/");
        
        Map map=new HashMap();
        String data=context.getArgument("contents",null);
        // Inline contents take priority: -file is consulted only when the "contents" argument is
        // absent.
        if ( data==null ) {
            String file=(String)context.getOption("file");
            
            if ( file==null )
                throw new IllegalArgumentException("Option -file must be specified if file contents are not in command line");
            
            // The upload URL replaces the /file/ one and carries the path URL-encoded as a query
            // value. For example, "conf/a b.xml" becomes "name=conf%2Fa+b.xml".
            url=getTargetUrl(id)+"/fileUpload?name="+ URLEncoder.encode(p.toString().replace("\\","/"), "UTF-8");
            
            // try-with-resources closes the local stream once the upload returns or throws.
            try ( InputStream open = CLISandBoxedFiles.open(this, file) ) {
                clt.uploadBinary(url, open);
            } 
        } else {
            map.put("data",data);
            
            clt.post(url, map);
        }
    }
    
    /**
     * Both URLs start from this method, so a subclass can override it to point at another
     * resource.
     */
    protected String getTargetUrl(String id) {
        return "/api/env"+Urls.INSTANCE(id);
    }

}
