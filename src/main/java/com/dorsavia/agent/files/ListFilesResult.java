/*
 * Response carrying a collection of file strings.
 */
package com.dorsavia.agent.files;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Collection;

public class ListFilesResult {

    public ListFilesResult(Collection<String> files) {
        this.files = files;
    }

    /**
     * Jackson uses this no-argument constructor, then assigns files directly.
     */
    @JsonCreator
    public ListFilesResult() {
    }


    public Collection<String> files;
}
