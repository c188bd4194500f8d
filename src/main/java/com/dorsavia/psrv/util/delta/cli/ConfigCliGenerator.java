/*
 * Turns a configuration delta into command lines that start with a given command prefix and are
 * appended to a shared buffer. generate writes property deletions and updates either in a combined
 * single form or as one -d line per deletion followed by a single update line, and then writes
 * node-level add, update and delete commands. Values go out as key=value pairs or, with useDash,
 * as -name value options. List properties can be written as -= and += item diffs against the
 * before config. Values that are empty or hold spaces, quotes or backslashes are quoted and
 * escaped.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ListPty;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PtyType;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.util.delta.ConfigDelta;
import com.dorsavia.psrv.util.delta.GenOptions;
import com.dorsavia.psrv.util.delta.NodeChange;
import com.dorsavia.util.Escaper;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigCliGenerator {

  private final ConfigDelta delta;
  private final StringBuilder out;
  private final String command;
  private final GenOptions options;
  /**
   * When set, updates become -name value options and, in single-line mode, each deletion becomes
   * an option with an empty quoted value.
   */
  private boolean useDash;
  /**
   * Forces the single-line form even when options.singleLineProps is off.
   */
  private boolean forceSingleLine;

  public ConfigCliGenerator(ConfigDelta delta, StringBuilder out, String command, GenOptions options) {
    this.delta = delta;
    this.out = out;
    this.command = command;
    this.options = options;
  }

  public ConfigCliGenerator setUseDash(boolean useDash) {
    this.useDash = useDash;
    return this;
  }

  public void generate() {
    if (forceSingleLine ||options.singleLineProps)
      generateSingle();
    else
      generateOneLinePerProperty();
    // Node commands always come after the property commands; each map entry gives a node name and
    // its changes, addressed by index.
    delta.getNodeChanges().forEach(this::generateNodeChanges);
  }


  private void generateNodeChanges(String name, List<NodeChange> changes) {

    for (NodeChange c : changes) {
      if (c.isDeleted()) {
        out.append(command);
        if (c.isForceKey()) {
          out.append(" -k");
        }
        out.append(" -deleteNode ").append(name).append('[').append(c.getIndex()).append(']').append('\n');
      } else if (c.isUpdated()) {
        out.append(command);
        if (c.isForceKey()) {
          out.append(" -k");
        }
        out.append(" -updateNode ").append(name).append('[').append(c.getIndex()).append("]");
        // A node with no child nodes and no CDATA is written inline as key=value pairs of its
        // changed properties; otherwise the whole new node goes out as XML in a heredoc.
        if (c.getAfter().getAllNodes().isEmpty() && c.getAfter().getCData() == null) {
          // Passing the node's before config lets list properties inside the node be written as
          // item diffs.
          appendAsKeyValues(c.getDelta().getUpdatedProps(), c.getDelta().getBefore());
          out.append('\n');
        } else
          appendAsXML(c.getAfter());
      } else {
        // new node
        out.append(command).append(" -addNode");

        // For an added node the name is written only in the inline form; the XML form puts the
        // node body right after -addNode.
        if (c.getAfter().getAllNodes().isEmpty() && c.getAfter().getCData() == null) {
          out.append(' ').append(name);
          // only has properties
          appendAsKeyValues(c.getAfter(), null);
          out.append('\n');
        } else {
          appendAsXML(c.getAfter());
        }
      }
    }
  }

  protected void appendAsXML(Config c) {
    out.append(" << EOF\n").append(c.toXML()).append("\nEOF\n").append('\n');
  }

  private void generateSingle() {
    // A reset delta produces a single -R line, and no deletion or update lines follow.
    if (delta.isReset()) {
      out.append(command).append(" -R").append("\n");
      return;
    }

    Config deleted = delta.getDeletedProps();
    if (!deleted.isEmpty()) {
      if (useDash) {
        deleted.propertyNames().forEach(name -> out.append(" -").append(name).append(" ''"));
      } else {
        out.append(command).append(" -d");
        deleted.propertyNames().forEach(name -> out.append(' ').append(name));
        out.append('\n');
      }
    }
    Config updated = delta.getUpdatedProps();
    if (!updated.isEmpty()) {
      out.append(command);
      if (useDash) {
        appendAsOptions(updated);
      } else {
        appendAsKeyValues(updated, delta.getBefore());
      }
      out.append('\n');
    }
  }

  private void appendAsKeyValues(@NotNull Config updated, Config before) {
    final Schema schema = updated.getSchema();
    updated.propertyNames().forEach(name -> {
      final Property<?> pty = schema == null ? null : schema.get(name, false);
      // For a list property with a known before config, GenUtil.appendShortest writes whichever is
      // shorter, the item diff or the whole value, and prefers the diff when they are the same
      // length.
      if (before != null && pty != null && pty.getType() == PtyType.LIST) {
        ListPty list = (ListPty) pty;
        GenUtil.appendShortest(out,
            sb -> appendDiffListKeyValue(sb, name, getList(updated, list), getList(before, list)),
            sb -> appendKeyValue(sb, name, updated));
      } else {
        appendKeyValue(out, name, updated);
      }
    });
  }

  private void appendAsOptions(@NotNull Config updated) {
    Schema schema = delta.getSchema();
    updated.propertyNames().forEach(name -> appendOption(out, name, schema == null ? null : schema.get(name, false), updated));
  }

  private Collection<String> getList(@NotNull Config updated, ListPty list) {
    // Wraps the list property's array from the given config as a fixed-size list.
    return Arrays.asList(list.get(updated, false));
  }


  private void generateOneLinePerProperty() {
    // deleted first
    delta.getDeletedProps().propertyNames().forEach(name -> out.append(command).append(" -d ").append(name).append('\n'));

    // All updated properties share one command line; here list properties always use the item diff
    // when a before config exists, with no length comparison.
    if( delta.getUpdatedProps().isEmpty())
      return;
    Schema schema = delta.getSchema();
    Config before = delta.getBefore();
    out.append(command);
    delta.getUpdatedProps().propertyNames().forEach(name -> {
      Property<?> pty = schema == null ? null : schema.get(name, false);
      if (before != null && pty != null && pty.getType() == PtyType.LIST) {
        ListPty list = (ListPty) pty;
        appendDiffListKeyValue(out, name, getList(delta.getUpdatedProps(), list), getList(before, list));
      } else if (useDash)
        appendOption(out, name, pty, delta.getUpdatedProps());
      else
        appendKeyValue(out, name, delta.getUpdatedProps());
    });
    out.append('\n');
  }

  /**
   * Writes the removals before the additions, each as one token of comma-joined items, with
   * duplicates dropped and first-seen order kept. Example: before [a,b,c] and after [b,c,d] give "
   * tags-=a tags+=d"; if nothing changed, nothing is written.
   */
  private static StringBuilder appendDiffListKeyValue(StringBuilder out, String name, Collection<String> updated, Collection<String> before) {
    LinkedHashSet<String> added = new LinkedHashSet<>();
    LinkedHashSet<String> removed = new LinkedHashSet<>();
    collectAddedItems(before, updated, removed);
    appendValues(out, name, removed, "-=");
    collectAddedItems(updated, before, added);
    appendValues(out, name, added, "+=");
    return out;
  }

  /**
   * Adds each item of the first collection that the second lacks; called with the arguments
   * swapped, it finds the removed items instead.
   */
  private static void collectAddedItems(Collection<String> after, Collection<String> before, Set<String> result) {
    after.forEach(v -> {
      if (!before.contains(v))
        result.add(v);
    });
  }

  private static void appendValues(StringBuilder out, String name, Set<String> values, String prefix) {
    if (!values.isEmpty()) {
      out.append(' ');
      out.append(name).append(prefix);
      for (String v : values)
        out.append(v).append(",");
      // Runs only for a non-empty set, so there is always a trailing comma to drop.
      out.setLength(out.length() - 1);
    }
  }

  ///// HELPERS

  public static StringBuilder appendKeyValue(StringBuilder out, String name, Config updated) {
    // Writes " name=value"; when requiresEscaping holds, the value is first passed to
    // Escaper.escape with the characters ' and \ and then wrapped in single quotes.
    out.append(' ');
    String value = updated.getString(name);
    if (requiresEscaping(value))
      value = "'" + Escaper.escape(value, "'\\") + "'";
    out.append(name).append('=').append(value);
    return out;
  }


  private static StringBuilder appendOption(StringBuilder out, String name, @Nullable Property<?> pty, Config updated) {
    out.append(" -");
    out.append(name);
    String value = updated.getString(name);
    // A value with an inner line break (leading and trailing whitespace ignored) becomes a
    // heredoc, one output line per split piece, and the method returns before any quoting.
    if (value.trim().contains("\n")) {
      out.append(" << EOF\n");
      for (String line : value.split("\n"))
        out.append(line).append("\n");
      out.append("EOF\n");
      return out;
    }
    if (requiresEscaping(value))
      value = "'" + Escaper.escape(value, "'\\") + "'";

    // Boolean options are flags: true is the bare -name, and =false is appended only for the value
    // false or for a null value whose default is false.
    if (pty != null && pty.getType() == PtyType.BOOL) {
      if ("false".equals(value) || (value == null && "false".equals(pty.getDefaultValue())))
        out.append("=false");
      // no value for true
    } else
      out.append(' ').append(value);
    return out;
  }

  private static boolean requiresEscaping(String value) {
    // null never needs quoting; an empty string does, so that it is written as ''.
    return value != null && (value.isEmpty() ||
        value.contains(" ") ||
        value.contains("'") ||
        value.contains("\"") ||
        value.contains("\\"));
  }

  public ConfigCliGenerator setForceSingleLine(boolean forceSingleLine) {
    this.forceSingleLine = forceSingleLine;
    return this;
  }
}
