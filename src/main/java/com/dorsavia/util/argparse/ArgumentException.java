/*
 * Checked exception that OptionParser and Option throw for unknown, malformed, repeated or missing
 * command-line input.
 */
package com.dorsavia.util.argparse;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public class ArgumentException extends Exception {

    private static final Log log = Logging.get(ArgumentException.class);

    public ArgumentException(String msg) {
        super(msg);
    }
}
