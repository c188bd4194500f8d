/*
 * Level numbers, where larger values are more verbose and each one indexes AbstractLogger's name
 * table.
 */
package com.dorsavia.logging;

public interface Levels {

    int TRACE = 8;

    int DEBUG = 7;

    int INFO = 6;

    int WARN = 4;

    int ERROR = 3;

    int FATAL = 0;

}
