/*
 * Checked exception that carries only a message string to its caller.
 */
package com.dorsavia.util.argparse;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public class ArgumentError extends Exception {

    private static final Log log = Logging.get(ArgumentError.class);

    public ArgumentError(String msg) {
        super(msg);
    }
}
