/*
 * One tool command, run on the open FFS with its argument words.
 */
package com.dorsavia.util.ffs.tool;

import com.dorsavia.util.ffs.FlatFileSystem;

import java.util.List;

public interface FFSCommandIfc {

    void exec(FlatFileSystem ffs, List<String> args) throws Exception;

}
