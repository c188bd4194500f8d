/*
 * Implements the shared logic behind the config command family: registering options, checking
 * them, and running a read, change and write cycle against a configuration resource on the server.
 * execute chooses the action from the parsed options. It then either prints the config XML,
 * deletes the config, posts raw XML, or fetches the current config map, edits it in memory through
 * tweakConfig and posts the whole map back. Node edits address list entries as NAME[i] or
 * NAME[key] through NodeInfo, and key lookup depends on the keyProperty in the server schema.
 * parseKeyValues merges key=value arguments and handles += and -= list edits against current or
 * default values.
 */
package com.dorsavia.psrv.cli.cmd;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.rest.HttpException;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.ListOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.util.ParseUtils;
import com.dorsavia.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Commons CLI  for the "config" command, and children node commands. 
 *
 */
public final class ConfigCommands {
    
    /**
     * Static helper holder; it is never instantiated.
     */
    private ConfigCommands () {
    }

    /** 
     * Add options common to the "create" and "update" command. 
     */
    public static void addOptions (Command cmd) {
        addUpdateOptions(cmd);
        addCreateOptions(cmd);
    }

    /**
     * Registers the repeatable key=value argument plus the delete, reset and node-addressing
     * flags. The argument is optional so that flag-only calls such as -R still parse.
     */
    public static void addUpdateOptions (Command cmd) {
        cmd.appendHelp (
            "\nNote:\n" +
            "  - to append values to a list property, you can use syntax property+=value1,value2\n" +
            "  - to remove values from a list property, you can use syntax property-=value1,value2\n");
        cmd.addArgument("property[+|-]=value").setRepeatable(true).setOptional(true);
        cmd.addOption("-d", new BoolOption("delete").setHelp("Resets all specified properties. When used, argument syntax is 'prop1 [prop2...]' without '=value'"));    
        cmd.addOption("-R", new BoolOption("reset").setHelp("Deletes configuration, e.g. restores factory settings. When used, no argument must be specified."));
    
        cmd.addOption("-N", new SimpleOption("addNode", "NODE").setHelp("Adds specified config in new node of type NODE"));
        cmd.addOption("-U", new SimpleOption("updateNode", "NODE[i]").setHelp("Updates i-th node of type NODE"));
        cmd.addOption("-D", new ListOption("deleteNode", "NODE[i]").setHelp("Deletes i-th node of type NODE"));
    
        cmd.addOption("-k", new BoolOption("forceKey").setHelp("When using -updateNode or -deleteNode, forces integer index argument to be interpreted as a key (e.g. -deleteNode tag[150])"));
    }

    public static void addCreateOptions (Command cmd) {
        cmd.addOption(new SimpleOption("xml", "<config>...</config>")
            .setHelp("Directly provide the contents of the config.xml file as argument (NB: use << EOF)"));
        cmd.addOption(new SimpleOption("file", "FILE")
            .setHelp("Directly provide the contents of config.xml from specified file"));
    }

    /**
     * Action options that each select their own branch in execute or tweakConfig. checkOptions
     * allows at most one of them, with deleteNode plus updateNode as the only permitted pair.
     */
    private static final List<String> INCOMPATIBLE_ACTIONS = Arrays.asList(
        "delete", "reset", "addNode", "updateNode", "deleteNode", "file", "xml");

    /**
     * Rejects conflicting action options before any request is sent. Example: -deleteNode with
     * -updateNode collects two entries and passes, while -delete with -file collects two entries
     * and throws.
     */
    private static void checkOptions (ParseContext ctx) {
        if (ctx.hasOption("xml") && ctx.hasAnyOption("file", "addNode", "deleteNode")) {
            throw new IllegalArgumentException ("Incompatible options");
        }

        List<String> opt = INCOMPATIBLE_ACTIONS.stream().filter(ctx::hasOption).collect(Collectors.toList());
        // This pair can combine because tweakConfig applies the deletions before the update, so
        // the update's index refers to the list after the deletions.
        if (opt.contains("deleteNode") && opt.size() == 2 && opt.contains("updateNode")) {
            // both deleteNode and updateNode are ok
            return;
        }
        if (opt.size() > 1) {
            throw new IllegalArgumentException ("Found incompatible options: " + opt);
        }
    }

    /**
     * Runs one config action against url, calling checkOptions first. The branches are tried in a
     * fixed order: read-only display, reset, raw XML from -xml, raw XML from -file, then fetch,
     * edit and post of the JSON map. It returns the client result for reset and for the final
     * post, and null otherwise.
     */
    public static Object execute (Command cmd, ParseContext ctx, SimpleClient clt, String url) throws Exception {

        checkOptions (ctx);

        // Options that do not change anything, such as -k alone, still count as read-only, so the
        // current XML is printed.
        if (isReadOnlyAction (ctx)) {
            // get current config
            cmd.println(clt.get(url + "/xml"));
            return null;
        }

        boolean reset = ctx.getBool("reset", false);
        if (reset) {
            // delete existing config and reset to default
            return clt.delete(url);
        }

        // create a new configuration
        // first, check if whole config file provided on command line
        
        String xml = (String) ctx.getOption("xml");
        if (xml != null) {
            // The raw XML is sent wrapped in a one-entry JSON object built by toData.
            clt.postJSON (url + "/xml", toData (xml));
            return null;
        }

        String file = (String) ctx.getOption("file");
        if (file != null) {
            // This is the same post as for -xml, using the file contents loaded through
            // CLISandBoxedFiles.
            clt.postJSON (url + "/xml", toData (new String(CLISandBoxedFiles.load(cmd, file))));
            return null;
        }

        // fetch configuration schema, if any
        Schema schema = null;
        
        // The schema is only used for node defaults and for key-based node addresses, so plain
        // root updates skip this request.
        if (isUpdate (ctx) || isDelete (ctx)) {
            try {
                schema = clt.getJSON(url + "/schema", Schema.class);
            }
            catch (HttpException e) {
                // Any HTTP error other than 404 aborts before the config is read.
                if (e.getResponseCode() != 404) {
                    throw e;
                }
                // schema not found: continue without schema
            }
        }
                    

        // get existing config

        Map <String,Object> data = clt.getJSON (url, Map.class);
        if (data == null) { 
            // if no config created yet, use an empty map.
            data = new HashMap <>();
        }


        // update configuration
        Map <String,?> newData = tweakConfig (url, cmd, ctx, data, schema);
        // The complete edited map is posted back, so properties the arguments did not touch are
        // resent with their current values.
        return clt.postJSON (url, newData);
    }

    private static boolean isUpdate (ParseContext ctx) {
        return ctx.hasOption("updateNode") || ctx.hasOption("addNode");
    }

    private static boolean isDelete (ParseContext ctx) {
        return ctx.hasOption("deleteNode");
    }

    /**
     * True only when there are no arguments and no option that changes the config, either because
     * no options are given or because none of the listed action options is present.
     */
    public static boolean isReadOnlyAction (ParseContext ctx) {
        return ctx.getArguments().isEmpty() 
            && (ctx.getOptions().isEmpty() 
            	|| !(ctx.hasOption("addNode") 
            			|| ctx.hasOption("updateNode") 
            			|| ctx.hasOption("deleteNode") 
            			|| ctx.hasOption("file") 
            			|| ctx.hasOption("xml") 
            			|| ctx.hasOption("reset") 
            			|| ctx.hasOption("delete")));
    }

    /**
     * Builds the body {"data": xml} posted to the /xml endpoint.
     */
    private static Map<String, String> toData (String xml) {
        HashMap<String, String> map = new HashMap<>();
        map.put("data", xml);
        return map;
    }

    /**
     * Parse arguments for updating config and return result
     */
    private static Map <String,?> tweakConfig (String url, Command cmd, ParseContext ctx, Map data, Schema schema) throws IOException {
        // Node deletions run first and may combine with a node update. After that, only one of
        // addNode, updateNode, delete or a root key=value merge runs. Each of these edits data in
        // place and returns that same map.
        boolean forceKey = ctx.getBool("forceKey");

        // delete node?
        List<String> deleteNodes = ctx.getList("deleteNode");
        if (deleteNodes != null) {
            // Example: -D tag[1] -D tag[3] removes index 3 first and then index 1, so both numbers
            // refer to the original positions. Entries addressed by a non-numeric key have index
            // Integer.MIN_VALUE and sort last.
            deleteNodes.stream()
                .map(n -> new NodeInfo(cmd, n, forceKey))
                // we need to sort in order of decreasing index, to ensure
                // successive deletions do not change relation between indices and position in list
                .sorted()
                .forEach(n -> deleteNode (data, n, schema))
            ;
        }

        // add node?
        String addedNode = (String) ctx.getOption("addNode");
        if (addedNode != null) {
            addNode (cmd, ctx, data, addedNode, schema);
            return data;
        }

        // update an existing node?
        String updateNode = (String) ctx.getOption("updateNode");
        if (updateNode != null) {
            updateNode (cmd, ctx, data, updateNode, schema);
            return data;
        }

        // delete options?
        if (ctx.getBool("delete", false)) {
            deleteProperties (ctx, data);
            return data;
        }

        // we are in config root node (e.g. update)
        Map m = parseConfig (url, cmd, ctx.getArguments(), data);
        data.putAll(m);
        return data;
    }

    /**
     * Appends one new node entry under its node name. An XML value (starting with '<') is parsed,
     * and its root element gives the name. Otherwise the option value is the name, and the
     * arguments are merged over the schema defaults for that node type, or over nothing when there
     * is no schema. An existing value under that name that is not a List is replaced by a new
     * one-element list.
     */
    private static void addNode (Command cmd, ParseContext ctx, Map data, String addedNode, Schema schema) throws IOException {
        String addedNodeName = addedNode;

        Map m;
        if (addedNode.trim().startsWith("<")) {
            Config config = Configs.parseXmlString (addedNode);
            // Converting through JSON stores the node as a plain Map, like the other entries in
            // data.
            m = new ObjectMapper().readValue(config.toJSON(), Map.class);
            addedNodeName = config.getName();
        }
        else {
            m = parseConfig(null, cmd, ctx.getArguments(), getDefaults(schema == null ? null : schema.getNode(addedNode)));
        }

        Object existing = data.get(addedNodeName);
        List<Map> list = existing instanceof List ? (List) existing : new ArrayList<>();
        list.add(m);
        data.put(addedNodeName, list);
    }

    /**
     * Parsed form of a NAME[i] or NAME[key] node address. Example: tag[150] gives name tag,
     * keyOrIndex 150, index 150 and isIndex true. With forceKey, or for tag[abc] (index
     * Integer.MIN_VALUE) or tag[-1] (index -1), isIndex is false and the bracket text is matched
     * against the key property instead.
     */
    static class NodeInfo implements Comparable<NodeInfo> {
        /**
         * Word characters, then a bracketed part containing no ']'; matches() requires the whole
         * description to fit.
         */
        static Pattern PAT = Pattern.compile("(\\w+)\\[([^]]+)]");

        private final String keyOrIndex;
        private final int index;
        private final String name;
        private final boolean isIndex;
        private final String desc;

        NodeInfo (Command cmd, String desc, boolean forceKey) {
            this.desc = desc;
            Matcher m = PAT.matcher (desc);
            if (!m.matches()) {
                throw new InvalidUsageException(cmd, "Invalid format for node description. Must be NAME[number] or NAME[key]");
            }
            this.name = m.group(1);
            this.keyOrIndex = m.group(2);
            this.index = parseIndex();
            this.isIndex = index >= 0 && !forceKey;
        }

        private int parseIndex() {
            try {
                return Integer.parseInt(keyOrIndex);
            }
            catch (NumberFormatException e) {
                return Integer.MIN_VALUE; // admit it is not a number
            }
        }

        /**
         * The operands are reversed, so sorting gives decreasing index order.
         */
        @Override
        public int compareTo (NodeInfo o) {
            return Integer.compare(o.index, index);
        }
    }

    /**
     * Edits one existing node in place. If the first argument is XML, its root name must equal the
     * addressed name, and it replaces either the found list entry or the single map value.
     * Otherwise the key=value arguments are merged into the found node.
     */
    private static void updateNode (Command cmd, ParseContext ctx, Map data, String nodePath, Schema schema) {
        NodeInfo info = new NodeInfo(cmd, nodePath, ctx.getBool("forceKey"));
        Object node = data.get(info.name);
        // The node is resolved before either branch, so an unknown address fails before anything
        // changes.
        Map old = findNode (node, info, schema);

        if (ctx.hasArguments() && ctx.getArgument(0).startsWith("<")) {
            // update by xml
            Config config = Configs.parseXmlString(ctx.getArgument(0));
            if (!config.getName().equals(info.name)) {
                throw new InvalidUsageException(cmd, "Mismatch between node name: %s vs <%s>", info.name, config.getName());
            }
            if (node instanceof List) {
                // replace the node found above, whether it was addressed by index or by key
                ((List)node).set(((List)node).indexOf(old), config.toStringMap());
            }
            else {
                data.put(info.name, config.toStringMap());
            }
        }
        else {
            //update by args
            old.putAll(parseConfig(null, cmd, ctx.getArguments(), old));
        }
    }

    /**
     * Finds the node map to edit. A single Map value is returned whatever index or key was given.
     * A list is indexed directly when isIndex is true; otherwise it is searched for the first
     * entry whose schema keyProperty equals the key. An index outside the list makes List.get
     * throw.
     */
    private static Map findNode (Object node, NodeInfo info, Schema schema) {
        if (node instanceof Map) {
            return (Map) node;
        }
        if (info.isIndex) {
            return (Map) ((List)node).get(info.index);
        }
        Schema def = schema == null ? null : schema.getNode(info.name);
        if (def == null) {
            throw new IllegalArgumentException("Node type unknown in schema: " + info.name);
        }
        String kp = def.getKeyProperty();
        if (kp == null) {
            throw new IllegalArgumentException("No keyProperty defined in schema of " + info.name);
        }

        // find key
        return ((List<Map>)node).stream().filter(n -> info.keyOrIndex.equals(n.get(kp))).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Node not found: " + info.desc));
    }

    /**
     * Removes the addressed node from data. By index, one list entry goes. By key, every entry
     * whose keyProperty matches goes, and finding none is an error. A single Map value is removed
     * whole whatever the index or key, and an absent name is ignored.
     */
    private static void deleteNode (Map data, NodeInfo info, Schema schema) {
        Object value = data.get(info.name);

        if (value instanceof List) {
            List<Map> list = (List) value;
            if (info.isIndex) {
                // info.index is an int, so this calls remove(int) and deletes by position rather
                // than by value.
                list.remove(info.index);
            }
            else {
                // look for node with matching key
                Schema node = schema == null ? null : schema.getNode(info.name);
                if (node == null) {
                    throw new IllegalArgumentException ("Cannot address node " + info.name + "[" + info.keyOrIndex + "] : node type is undefined in schema");
                }
                String kp = node.getKeyProperty();
                if (!list.removeIf(n -> info.keyOrIndex.equals(n.get(kp)))) {
                    throw new IllegalArgumentException ("Node not found: " + info.desc);
                }
            }
        }
        else if (value instanceof Map) {
            data.remove(info.name);
        }
        else if (value != null) {
            throw new IllegalStateException ("Don't know how to remove node " + value);
        }
    }

    /**
     * Removes each named top-level property from data. Names containing anything other than
     * letters, digits, underscore or dot are rejected, and names processed before a rejected one
     * have already been removed.
     */
    private static void deleteProperties (ParseContext ctx, Map data) {
        for (String arg : ctx.getArguments() ) {
            if (!arg.matches("[\\w.]+")) {
                // property names may contain dots (e.g. test.name)
                throw new IllegalArgumentException ("Invalid property name: " + arg);
            }
            data.remove(arg);
        }
    }

    /**
     * A single argument starting with '<' is a full XML fragment and replaces key=value parsing.
     * Anything else goes to parseKeyValues with old as the starting map.
     */
    private static Map parseConfig (String url, Command cmd, List<String> arguments, Map old) {
        if (arguments.size() == 1 && arguments.get(0).startsWith("<")) {
            return Configs.parseXmlString(arguments.get(0)).toStringMap();
        }
        else {
            return parseKeyValues (url, cmd, arguments, old);
        }
    }

    /**
     * Parse key-value map, to support bash call with '=' sign
     */
    public static <U>Map<String,U> parseKeyValues (Command cmd, List<String> args) {
        // With no url and no old values, += and -= act only on values set earlier in the same
        // argument list.
        return parseKeyValues(null, cmd, args, null);
    }

    /**
     * Parse key-value map, to support bash call with '=' sign
     */
    public static <U>Map<String,U> parseKeyValues (String url, Command cmd, List<String> args, Map oldConfig) {
        // Returns a new insertion-ordered map that starts as a copy of oldConfig and applies each
        // prop=value in order. Server defaults are fetched lazily, at most once per call, and only
        // when a += or -= entry appears. Example: with old tags=a,b, 'tags+=b,c' gives a,b,c and
        // 'tags-=a' gives b.
        Map<String, String> defaults = null;
        Map<String,U> data = new LinkedHashMap<>();

        if (oldConfig != null ) {
            // add old data
            data.putAll(oldConfig);
        }

        for (String kv : args) {
            int pos = kv.indexOf('=');
            // A position of 0 means an empty name and -1 means there is no '='; both are usage
            // errors. An empty value such as 'name=' stores an empty string.
            if (pos <= 0) {
                throw new InvalidUsageException(cmd, "Expecting arguments: [prop=value ...] but got %s", args);
            }

            String prop = kv.substring(0, pos);
            String value = kv.substring(pos+1);

            // For prop+=values, the trailing '+' is dropped from the name and the values are
            // merged into the current value, or into the default when the property is unset.
            if (prop.endsWith("+")) {
                if (defaults == null) {
                    defaults  = getDefaults (url, cmd);
                }
                prop = prop.substring(0, prop.length()-1);
                Object obj = data.get(prop);
                // Null or String old values are merged directly and a List is joined with commas
                // first. Any other type keeps the raw value, which then overwrites the old one.
                if (obj == null || obj instanceof String) {
                    value = appendToList ((String) obj, value, defaults.get(prop));
                }
                else if (obj instanceof List) {
                    value = appendToList (StringUtils.join(",", (List)obj), value, defaults.get(prop));
                }
            }
            else if (prop.endsWith("-")) {
                if (defaults == null) {
                    defaults  = getDefaults (url, cmd);
                }
                // For prop-=values, the '-' is dropped and the values are removed from the current
                // or default list. With neither present, the property is stored as null.
                prop = prop.substring(0, prop.length()-1);
                Object oldObj = data.get(prop);
                String oldValue = oldObj instanceof List ? StringUtils.join(",", (List)oldObj) : (String)oldObj;
                value = removeFromList (oldValue, value, defaults.get(prop));
            }

            // Values are stored as strings whatever U is; the cast is unchecked.
            data.put (prop, (U) value);
        }

        return data;
    }

    /**
     * Get default values for the given URL
     */
    private static Map<String, String> getDefaults (String url, Command cmd) {
        // Without a url there is no resource to query, so += and -= only see values already in the
        // map.
        if (url == null) {
            return Collections.emptyMap();
        }
        PsrvClient client = PsrvClient.get (cmd);
        SimpleClient http = client.newHttpClient();
        // Fetches the resource with ?defaults=true and turns list values into comma-joined
        // strings, matching the string form used by appendToList and removeFromList. The key set
        // is copied before the loop because entries are rewritten inside it.
        Map cfg = http.getMap(url + "?defaults=true");
        for (Object prop : new HashSet<>(cfg.keySet()) ) {
            Object obj = cfg.get(prop);
            if (obj instanceof List ) {
                cfg.put (prop, StringUtils.join(",", (List)obj));
            }
        }
        return cfg;
    }
    
    /**
     * Get the configuration schema default values
     * @return map of default values as CSV strings, or null if no schema
     */
    private static Map<String, String> getDefaults (Schema schema) {
        // Only properties with a non-null default are included, so the result may be empty. The
        // null returned when there is no schema makes parseKeyValues start from an empty map.
        if (schema == null) {
            return null;
        }

        HashMap<String, String> res = new HashMap<>();
        for (Property<?> pty : schema.getProperties()) {
            String def = pty.getDefaultValue();
            if (def != null)
                res.put(pty.getName(), def);
        }   
        return res;
    }

    /**
     * Order-preserving union: current items keep their order, new items go at the end, and items
     * already present are skipped. With neither a current value nor a default, the added values
     * are returned exactly as given, without removing duplicates.
     */
    private static String appendToList(String oldValues, String valuesToAdd, String defaults) {
        if (oldValues == null) {
            oldValues = defaults;
        }
        if (oldValues == null) {
            return valuesToAdd;
        }

        LinkedHashSet<String> set = toSet(oldValues);
        Collections.addAll(set, ParseUtils.splitParams(valuesToAdd));

        return StringUtils.join(",", set);
    }

    /**
     * Removes each listed item from the current or default list and keeps the order of the rest.
     * With neither a current value nor a default, it returns null.
     */
    private static String removeFromList (String oldValues, String valuesToRemove, String defaults) {
        if (oldValues == null) {
            oldValues = defaults;
        }
        if (oldValues == null) {
            return null;
        }

        LinkedHashSet<String> set = toSet(oldValues);
        for (String val : ParseUtils.splitParams(valuesToRemove)) {
            set.remove(val);
        }

        return StringUtils.join(",", set);
    }

    /**
     * A LinkedHashSet keeps the first-seen order and drops repeated items.
     */
    private static LinkedHashSet<String> toSet (String oldVal) {
        LinkedHashSet<String> set = new LinkedHashSet<String>();
        Collections.addAll(set, ParseUtils.splitParams(oldVal));
        return set;
    }

}
