/*
 * Lists the file names of one resolved entity and prints each on its own line. The entity type
 * given to the constructor fills both the help text and the URL.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.AbstractIdCommand;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class ListFiles extends AbstractIdCommand {
    /**
     * Entity type used as the URL segment, e.g. "instance".
     */
    private final String type;

    public ListFiles(String baseUrl,String type) {
        super("listFiles",false, baseUrl);
        this.type=type;
        setHelp("Lists files of "+type);
    }

    
    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url=getTargetUrl(id)+"/files";

        // Each list entry is printed on its own line; an empty list prints nothing.
        clt.getList(url).forEach(this::println);
    }
    
    protected String getTargetUrl(String id) {
        // For type "instance" and id "42" this yields "/api/env/instance/42", and the listing is
        // read from ".../files".
        return "/api/env/"+type+"/"+id;
    }
        
}
