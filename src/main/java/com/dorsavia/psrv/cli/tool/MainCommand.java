/*
 * Root of a command tree, reached by findMainCommand from any command, holding exclusion rules for
 * commands and options. Each rule pairs a predicate with a factory for the exception to throw.
 * isExcluded only tests the rules, as printUsage does to hide entries. throwIfExcluded throws the
 * first matching rule's exception, as eval and option lookup do. It also decides whether ANSI
 * colour codes are used.
 */
package com.dorsavia.psrv.cli.tool;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Main command. Acts as the root of the commands chain and stores interactive mode specific features, such as :
 *    - exclusions for commands and options
 */
public abstract class MainCommand extends Command {

    private static class Exclusion<T> {
        private final Predicate<T> predicate;
        private final java.util.function.Function<T, RuntimeException> exceptionFactory;

        public Exclusion(Predicate<T> predicate, java.util.function.Function<T, RuntimeException> exceptionFactory) {
            this.predicate = predicate;
            this.exceptionFactory = exceptionFactory;
        }
    }

    /**
     * Rules are only ever appended, so they keep their registration order.
     */
    List<Exclusion<Command>> commandExclusions = new ArrayList<>();
    List<Exclusion<Option>> optionExclusions = new ArrayList<>();


    public MainCommand(String name, boolean acceptsSubCommands) {
        super(name, acceptsSubCommands);
    }

    public void addCommandExclusion(Predicate<Command> predicate,
            Function<Command, RuntimeException> exceptionFactory) {
        commandExclusions.add(new Exclusion<>(predicate, exceptionFactory));
    }
    public void addOptionExclusion(Predicate<Option> predicate,
            Function<Option, RuntimeException> exceptionFactory) {
        optionExclusions.add(new Exclusion<>(predicate, exceptionFactory));
    }

    private <T> boolean isExcluded(List<Exclusion<T>> exclusions, T o) {
        for (Exclusion<T> exclusion : exclusions) {
            if (exclusion.predicate.test(o)) return true;
        }
        return false;
    }

    public final boolean isExcluded(Command cmd) {
        return isExcluded(commandExclusions, cmd);
    }
    public final boolean isExcluded(Option opt) {
        return isExcluded(optionExclusions, opt);
    }

    /**
     * Rules are tried in the order they were added; the first match decides the exception, and if
     * none matches the method returns normally.
     */
    public final <T> void throwIfExcluded(List<Exclusion<T>> exclusions, T o) {
        for (Exclusion<T> exclusion : exclusions) {
            if (exclusion.predicate.test(o)) {
                throw exclusion.exceptionFactory.apply(o);
            }
        }
    }


    public final void throwIfExcluded(Command cmd) {
        throwIfExcluded(commandExclusions, cmd);
    }

    public final void throwIfExcluded(Option opt) {
        throwIfExcluded(optionExclusions, opt);
    }


    /**
     * Returns true if the given command is marked with the given annotation.
     */
    public static boolean hasAnnotation(Object o, Class<? extends Annotation> annotation) {
        // Finds only annotations that are visible at run time on the object's class.
        return o.getClass().getAnnotation(annotation) != null;
    }

    /**
     * Colour is off whenever os.name contains "windows" in any letter case.
     */
    public boolean isSupportsAnsiEscapeCodes() {
        // Windows does not support escape-codes
        return !System.getProperty("os.name").toLowerCase().contains("windows");
    }

}
