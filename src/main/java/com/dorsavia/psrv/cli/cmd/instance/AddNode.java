/*
 * Adds one XML node to an instance's configuration by read-modify-write. It fetches the current
 * config XML, strips its comments, and parses both that text and the node passed as the argument.
 * It then appends the node and posts the whole document back as {"data": xml} to the same URL. The
 * command is flagged deprecated in favour of the config command's node option.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.HashMap;

@ServerSafe
public class AddNode extends AbstractInstanceCommand {

    public AddNode() {
        super("addNode",false);
        setDeprecated();
        addArgument("xml").setOptional(false);
        setHelp("Add a XML node to configuration (deprecated, see config -addNode)");
    }
    
    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url="/api/env"+Urls.INSTANCE(id)+"/config/xml";
        String xml = clt.getString(url);
        
        // Comments are stripped before the emptiness check, so a config holding only comments
        // counts as empty.
        xml=xml.replaceAll("<!--.*?-->","");
        xml=xml.trim();
        if (xml.isEmpty())
            xml="<config/>";
        
        Config config = Configs.parseXmlString(xml);
        Config node = Configs.parseXmlString(context.getArgument(0));
        // The node is added under its own root element name; for "<plugin a='1'/>" that name is
        // "plugin".
        config.addNode(node.getName(), node);
        
        HashMap post = new HashMap();
        post.put("data",config.toXML());
        
        clt.postJSON(url,post);
    }

}
