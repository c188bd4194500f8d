/*
 * Duplicates a resolved instance on the server and prints the new instance. Its options are
 * generated from the fields of DuplicateInstance. They are parsed back into a DuplicateInstance
 * object and appended to the duplicate URL as query parameters. The JSON reply is then printed
 * either as pretty JSON or through the "${id}" template.
 */
package com.dorsavia.psrv.cli.cmd.instance;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.psrv.api.DuplicateInstance;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.process.MapVariableResolver;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;
import com.dorsavia.psrv.common.Urls;

import java.util.Map;

@ServerSafe
public class DuplicateInstanceCmd extends AbstractInstanceCommand {

    /**
     * Jackson mapper used only to render the reply as indented JSON.
     */
    private final ObjectMapper mapper;

    public DuplicateInstanceCmd() {
        super("duplicate", false);
        addOption("--json", new BoolOption("json").setHelp("Display result as json"));
        // Options are derived from DuplicateInstance, and the same class is later read back by
        // OptionHelper.parse, so both must stay in step.
        OptionHelper.addOptions(this, DuplicateInstance.class);
        setHelp("Duplicate an instance");
        mapper = new ObjectMapper();
        strictSearch = false;
    }

    @Override
    protected void executeOnId(String id, ParseContext context) throws Exception {
        DuplicateInstance q = OptionHelper.parse(context, DuplicateInstance.class);

        SimpleClient clt = PsrvClient.get(this).newHttpClient();

        String url = "/api/env" + Urls.INSTANCE(id) + "/duplicate";
        // All duplicate settings travel in the query string; the POST carries no body of its own.
        url = OptionHelper.appendURL(url, q);

        // The reply is parsed as a JSON object into a Map, which both output paths read.
        Map output = (Map) clt.postJSON(url, Map.class);

        boolean printAsJson = context.getBool("json", false);
        if (printAsJson) {
            showInstanceAsJson(output);
        } else {
            // The "${id}" template is evaluated against the reply map by MapVariableResolver.
            showInstance(output, "${id}");
        }
    }

    private void showInstanceAsJson(Map output) throws JsonProcessingException {
        println(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(output));
    }

    private void showInstance(Map map, String format) {
        if (format != null) {
            println(new MapVariableResolver(map).evaluate(format));
        } else {
            // %-16s left-pads the id to 16 columns; id "abc" and name "x" print as "abc" plus 13
            // spaces, then ": x".
            printf("%-16s: %s\n", map.get("id"), map.get("name"));
        }
    }

}
