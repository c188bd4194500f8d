/*
 * Reads a process group's configuration from the server and prints it as pretty JSON, or prints a
 * single property when --name is given.
 */
package com.dorsavia.psrv.cli.cmd.pkg;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;

import java.util.Map;

@ServerSafe
public class ReadConfig extends Command {

    public static final String NAME = "name";
    public static final String GROUP_ID = "groupId";

    private final ObjectMapper mapper;

    public ReadConfig() {
        super("readConfig", false);
        addArgument(GROUP_ID).setRepeatable(false);
        addOption("--name", new SimpleOption(NAME).setHelp("Read value of the specified property"));
        setHelp("Read configuration ( or a single config property ) from a process group instance");
        mapper = new ObjectMapper();
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        String groupId = context.getArgument(GROUP_ID);
        String propertyName = (String) context.getOption(NAME);
        SimpleClient clt = PsrvClient.get(this).newHttpClient();
        String url = Urls.PROCESS_GROUP(groupId)+"/config";
        Map group = clt.getJSON(url, Map.class);
        if( propertyName != null ) {
            // The map is converted to a Jackson tree and only its top-level fields are looked up,
            // so a dotted name is treated as one key.
            JsonNode node = mapper.valueToTree(group);
            JsonNode jsonNode = node.get(propertyName);
            if( jsonNode != null ) {
                println( jsonNode.asText() );
            } else {
                // An absent property prints the literal text "NULL" rather than failing, so that
                // word stands for a missing property in the output.
                println("NULL");
            }
        } else {
            println( mapper.writerWithDefaultPrettyPrinter().writeValueAsString(group));
        }
    }
}
