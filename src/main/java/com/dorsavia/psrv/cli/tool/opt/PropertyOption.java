/*
 * Repeatable -property option that takes prop=value and appends a map with name and value entries
 * to the property list.
 */
package com.dorsavia.psrv.cli.tool.opt;

import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PropertyOption extends com.dorsavia.psrv.cli.tool.Option {

  public PropertyOption() {
    super("property");
    addPrefix("-property");
  }

  @Override
  public int parse(ParseContext context, List<String> args, int index) {
    onArgument(context , args.get(index));
    return 1;
  }

  @SuppressWarnings("unchecked")
  protected void onArgument(ParseContext context, String kv) {
    List<Map<String,String>> props = (List<Map<String,String>>) context.getOption("property");
    if (props == null) {
      props = new ArrayList<>();
      context.getOptions().put("property", props);
    }

    int pos = kv.indexOf('=');
    // pos <= 0 rejects a value with no '=' and one with an empty name; the value may be empty or
    // contain more '='.
    if (pos <= 0) throw new IllegalArgumentException("Expecting -property prop=value but got -property " + kv);

    String prop = kv.substring(0,pos);
    String value = kv.substring(pos + 1);
    Map<String,String> map = new HashMap<>();
    map.put("name",prop);
    map.put("value", value);
    // Repeats are kept in order, so the same name can appear twice.
    props.add(map);
  }
}
