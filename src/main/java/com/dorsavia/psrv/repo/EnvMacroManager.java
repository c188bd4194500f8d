/*
 * Lists, looks up, creates, updates and deletes macros kept under one directory. The one-argument
 * getMacro and deleteMacro(String) use required lookups.
 */
package com.dorsavia.psrv.repo;

import java.io.File;
import java.util.Collection;

public interface EnvMacroManager {
    Collection<EnvMacro> getMacros();

    default EnvMacro getMacro(String process) {
        return getMacro(process, true);
    }

    EnvMacro getMacro(String subdir, boolean required);

    void createMacro(EnvMacro macro);

    void updateMacro(EnvMacro macro);

    void deleteMacro(EnvMacro macro);

    File getDir();

    default void deleteMacro(String id) {
        deleteMacro(getMacro(id));
    }
}
