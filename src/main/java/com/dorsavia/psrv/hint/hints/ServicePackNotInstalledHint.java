/*
 * Builds a server-scope suggestion for one service pack file. The key and the stored "fileName"
 * both use only the file's name, not its path.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

import java.io.File;

public class ServicePackNotInstalledHint extends Hint {

    public ServicePackNotInstalledHint(File sp) {
        super(Type.SERVICE_PACK_NOT_INSTALLED, Scope.SERVER, Type.SERVICE_PACK_NOT_INSTALLED + "-" + sp.getName(), Severity.SUGGESTION);
        put("fileName", sp.getName());
    }
}
