/*
 * Supplies commands as word lists and reports the current input line number.
 */
package com.dorsavia.psrv.cli.tool;

import java.io.IOException;
import java.util.List;

public interface CommandSupplier  {

    List<String> nextCommand() throws IOException;

    int getLineNumber();
}
