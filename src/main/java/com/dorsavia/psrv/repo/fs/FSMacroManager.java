/*
 * Manages environment macros in a directory through a collection obtained from FS. Every operation
 * keys the collection by the macro's own ID, so create, update and delete act on whichever stored
 * entry shares that ID. getDir returns the directory given at construction rather than asking the
 * collection.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.psrv.repo.EnvMacro;
import com.dorsavia.psrv.repo.EnvMacroManager;

import java.io.File;
import java.util.Collection;

public class FSMacroManager implements EnvMacroManager {
    private final FSCollectionIfc<EnvMacro> macros;
    private final File dir;

    public FSMacroManager(FS fs, File dir) {
        this.dir = dir;
        this.macros = fs.macros(dir);
    }

    @Override
    public Collection<EnvMacro> getMacros() {
        return macros.getAll();
    }

    @Override
    public EnvMacro getMacro(String id, boolean strict) {
        return macros.get(id, strict);
    }

    @Override
    public void createMacro(EnvMacro macro) {
        macros.add(macro.getId(), macro);
    }

    @Override
    public void updateMacro(EnvMacro macro) {
        macros.update(macro.getId(), macro);
    }

    @Override
    public void deleteMacro(EnvMacro macro) {
        macros.remove(macro.getId());
    }

    @Override
    public File getDir() {
        return dir;
    }
}
