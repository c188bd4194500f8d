/*
 * Writes the CLI commands for one process's changes in a fixed order: a duplicate command if it
 * was cloned, then property sets, files, extra properties, environment variables and logger
 * levels. Every command starts with cmdPrefix, which names the process by id, or by name and
 * group, depending on options.useInstanceId, and uses the before or after identity as requested.
 * ConfigCliGenerator and FileCliGenerator write most of the lines; logger lines are built here.
 */
package com.dorsavia.psrv.util.delta.cli;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.file.Zipper;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.delta.ConfigDelta;
import com.dorsavia.psrv.util.delta.GenOptions;
import com.dorsavia.psrv.util.delta.ProcessDelta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class ProcessCliGenerator {

    private final StringBuilder out;
    private final Zipper zip;
    private final GenOptions options;
    private final ProcessDelta ps;

    ProcessCliGenerator(ProcessDelta ps, StringBuilder out, GenOptions options, Zipper zip) {
        this.ps = ps;
        this.out = out;
        this.options = options;
        this.zip = zip;
    }

    public void generate() {
        if(ps.isCloned()){
            genClone();
        }
        genProps(ps.getProps(), "set");
        genFiles();
        genProps(ps.getExtraProperties(), "extraProperties");
        genProps(ps.getEnvVars(), "setenv");
        genLoggers(ps.getLoggers());
    }

    private void genLoggers(ConfigDelta loggers) {
        // Removed loggers go out as a single "log -remove" line, followed by one line for each
        // level among the updated loggers.
        if(loggers.isChanged()){
            genLoggers(" log -remove ", loggers.getDeletedProps());
            for(Map.Entry<String, Config> e : groupByLevel(loggers.getUpdatedProps()).entrySet()){
                // DEBUG uses a bare " log ". Example: a=true, b=INFO, c=debug give the groups
                // DEBUG {a, c} and INFO {b}, so the lines are "<prefix> log a c" and "<prefix> log
                // -level INFO b".
                String command = e.getKey().equals("DEBUG") ? " log " : " log -level "+e.getKey()+" ";
                genLoggers(command, e.getValue());
            }
        }
    }

    private LinkedHashMap<String, Config> groupByLevel(Config loggers) {
        LinkedHashMap<String, Config> groups = new LinkedHashMap<>();
        for(String name : loggers.propertyNames()){
            String level = normalize(loggers.getString(name));
            // LinkedHashMap keeps the groups in the order each level is first seen, and each entry
            // stores the normalized level.
            groups.computeIfAbsent(level, l -> Configs.create()).set(name, level);
        }
        return groups;
    }

    // Boolean logger values are treated as the default DEBUG level.
    private static String normalize(String level) {
        // String.valueOf makes a null level the string "NULL" instead of throwing.
        level = String.valueOf(level).trim().toUpperCase();
        switch (level){
            case "TRUE":
            case "FALSE":
                return "DEBUG";
            default:
                return level;
        }
    }

    private void genLoggers(String command, Config loggers) {
        // An empty group writes nothing, so a change with no removed loggers produces no -remove
        // line.
        if(loggers.isEmpty())return;
        out.append(cmdPrefix(false)).append(command).
                append(StreamSupport.stream(loggers.propertyNames().spliterator(), false).sorted().collect(Collectors.joining(" "))).
                append("\n");
    }

    private void genClone() {
        // The source is addressed by its previous identity, and the new id follows -newId.
        out.append(cmdPrefix(true)).append(" duplicate -newId ").append(ps.getId()).append('\n');
    }

    private void genFiles() {
        new FileCliGenerator(ps.getFiles(), out, cmdPrefix(false), zip, options, "files/processes/"+ps.getId()+"/").generate();
    }

    private void genProps(ConfigDelta props, String command) {
        // When a changed config sets NAME, the command addresses the process by its previous name
        // or id.
        boolean isRename = props.isChanged() && S.Process.NAME.isSet(props.getUpdatedProps());
        ConfigCliGenerator gen = new ConfigCliGenerator(props, out, String.join(" ", cmdPrefix(isRename), command), options);
        gen.generate();
    }

    private String cmdPrefix(boolean useBefore) {
        if(options.useInstanceId){
            if(useBefore){
                return "process -id "+ps.getIdBefore();
            }else{
                return "process -id "+ps.getId();
            }
        }else{
            String name = useBefore?ps.getNameBefore():ps.getNameAfter();
            // Example: name p, group g gives "process -name p -groupId g".
            return "process -name "+name+" -groupId "+ps.getGroupId();
        }
    }

}
