/*
 * Request naming a process and a directory whose files are to be listed.
 */
package com.dorsavia.agent.files;

import com.fasterxml.jackson.annotation.JsonCreator;

public class ListFiles {


    public String processId;

    public String dir;

    /**
     * Jackson calls this no-argument constructor and then sets the public fields.
     */
    @JsonCreator
    public ListFiles() {
    }


    public ListFiles(String processId, String dir) {
        this.processId = processId;
        this.dir = dir;
    }
}
