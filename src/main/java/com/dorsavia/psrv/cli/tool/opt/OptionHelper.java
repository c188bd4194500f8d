/*
 * Builds command options and arguments from a model class's public fields, and fills a new model
 * instance from a parsed context using the same names. Field types pick the Option subclass, and
 * field initializers become option defaults. appendURL turns a model's public fields into URL
 * query parameters.
 */
package com.dorsavia.psrv.cli.tool.opt;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.util.Coerce;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OptionHelper {

  public static void addOptions(Command cmd, Class<?> model) {
    try {
      Help commandHelp = model.getAnnotation(Help.class);
      if (commandHelp != null) {
        cmd.setHelp(commandHelp.value());
      }

      // The model needs a public no-argument constructor; this instance supplies the initial field
      // values used as defaults.
      Object obj = model.newInstance();
      ArrayList<Field> args = new ArrayList<>();
      // getFields returns public fields, inherited ones included, in no particular order.
      for (Field fld : model.getFields()) {
        if (fld.getAnnotation(IgnoreOption.class) != null) {
          // skip field

        } else if (fld.getAnnotation(Argument.class) != null) {
          args.add(fld);

        } else {
          com.dorsavia.psrv.cli.tool.Option opt = createOption(fld);
          Help help = fld.getAnnotation(Help.class);
          if (help != null) {
            opt.setHelp(help.value());
          }
          opt.setDefault(fld.get(obj));
          cmd.addOption(opt);
        }
      }

      if (!args.isEmpty()) {
        // Sorting by position makes declaration order follow the annotation rather than the field
        // order.
        args.sort(Comparator.comparing(f -> f.getAnnotation(Argument.class).position()));
        for (Field fld : args) {
          com.dorsavia.psrv.cli.tool.Argument arg = cmd.addArgument(fld.getName());
          // A collection field takes the remaining arguments, so it may be absent and may repeat.
          if (fld.getType() == Set.class || fld.getType() == List.class || fld.getType() == Collection.class) {
            arg.setOptional(true).setRepeatable(true);
          }
        }
      }


    } catch (Exception e) {
      throw ExceptUtils.rethrow(e);
    }


  }

  private static com.dorsavia.psrv.cli.tool.Option createOption(Field fld) {

    String name = getOptionName(fld);
    com.dorsavia.psrv.cli.tool.Option opt;

    // Only primitive boolean, long and int are matched, so boxed types such as Integer reach the
    // unsupported branch.
    if (fld.getType() == String.class) {
      opt = new SimpleOption(name);
    } else if (fld.getType() == boolean.class) {
      opt = new BoolOption(name);
    } else if (fld.getType() == long.class) {
      opt = new LongOption(name);
    } else if (fld.getType() == int.class) {
      opt = new IntOption(name);
    } else if (fld.getType() == Set.class || fld.getType() == List.class || fld.getType() == Collection.class) {
      opt = new ListOption(name);
    } else if (fld.getType() == Map.class) {
      opt = new MapOption(name);
    } else {
      throw new UnsupportedOperationException("Type " + fld.getType().getName());
    }

    ArgName arg = fld.getAnnotation(ArgName.class);
    if (arg != null) {
      opt.setArgumentName(arg.value());
    }
    String alias = getAlias(fld);
    // Unlike the name, which gets a leading dash, the alias is used as given, so it needs its own
    // dash.
    if (alias != null) {
      opt.addPrefix(alias);
    }

    return opt;

  }

  private static String getOptionName(Field fld) {
    Option ann = fld.getAnnotation(Option.class);
    String name = fld.getName();
    if (ann != null && !ann.name().isEmpty()) {
      name = ann.name();
    }
    return name;
  }

  private static String getAlias(Field fld) {
    Option ann = fld.getAnnotation(Option.class);
    return ann != null && !ann.alias().isEmpty() ? ann.alias() : null;

  }


  public static <T> T parse(ParseContext ctx, Class<T> clazz) throws Exception {

    T res = clazz.newInstance();
    for (Field field : clazz.getFields()) {
      Object value = getValueForField(ctx, field);

      // A null value leaves the field at its initializer.
      if (value != null) {
        // A List for a Set field becomes a LinkedHashSet, keeping first-seen order and dropping
        // duplicates, e.g. [a, b, a] gives {a, b}.
        if (value instanceof List && field.getType() == Set.class) {
          field.set(res, new LinkedHashSet<>((List) value));
        } else {
          field.set(res, Coerce.coerce(value, value.getClass(), field.getType()));
        }
      }
    }

    return res;
  }

  private static Object getValueForField(ParseContext ctx, Field fld) {

    Argument arg = fld.getAnnotation(Argument.class);
    if (arg == null) {
      // Options are looked up by the same name createOption gave them, so the command's option
      // default applies when unset.
      return ctx.getOption(getOptionName(fld));
    } else {

      Class<?> type = fld.getType();
      if (type == String.class) {
        return ctx.getArgument(arg.position());
      } else if (type == List.class || type == Set.class || type == Collection.class) {
        // A view from position to the end: empty when position equals the count, and subList
        // throws when position is past it.
        return ctx.getArguments().subList(arg.position(),ctx.getArgumentCount());
      } else if (type == int.class || type == Integer.class) {
        return Integer.parseInt(ctx.getArgument(arg.position()));
      } else {
        throw new IllegalArgumentException("Unexpected type for an argument: " + fld);
      }
    }
  }

  public static <T> String appendURL(String baseURL, T req) throws Exception {

    // Adds ? or, when the base already has a query, &.
    StringBuilder s = new StringBuilder(baseURL).append(baseURL.contains("?") ? "&":"?");

    for (Field field : req.getClass().getFields()) {
      Object value = field.get(req);
      // Each element of a collection becomes its own name=value pair; null fields are skipped.
      if (value instanceof Collection) {
        for (Object val : (Collection<?>)value) {
          appendValue(s, field, val);
        }
      } else if (value != null){
        appendValue(s, field, value);
      }
    }
    // Drops the last character, the trailing & or the lone separator, e.g. base /api with a=1 and
    // b=[p, q] gives /api?a=1&b=p&b=q.
    s.setLength(s.length() - 1);
    return s.toString();
  }

  private static void appendValue(StringBuilder s, Field field, Object value) throws UnsupportedEncodingException {
    s.append(field.getName()).append('=').append(URLEncoder.encode(String.valueOf(value),"UTF-8")).append("&");
  }
}
