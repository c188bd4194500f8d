/*
 * Unchecked error whose message is built by String.format from its arguments.
 */
package com.dorsavia.psrv.cli.tool;

public class ConfigException extends RuntimeException {
    public ConfigException(String s, Object... args) {
        super(String.format(s, args));
    }
}
