/*
 * Base command; FFSTool.addCommand sets tool and name, which readLine needs.
 */
package com.dorsavia.util.ffs.tool;

import java.io.IOException;

public abstract class FFSCommand implements FFSCommandIfc {

    protected String name;

    protected FFSTool tool;

    protected String readLine() throws IOException {
        return tool.readLine();
    }

}
