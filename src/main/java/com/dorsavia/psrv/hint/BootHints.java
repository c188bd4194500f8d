/*
 * Builds the "boot" hint list, stored under the home directory's hints/boot folder, and registers
 * BootProblems as its one analyzer during construction.
 */
package com.dorsavia.psrv.hint;

import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.hint.manager.BootProblems;
import com.dorsavia.psrv.hint.tool.HintListManager;

@SuppressWarnings ("WeakerAccess")
public class BootHints extends HintListManager {

    private PsrvBoot boot;


    public BootHints (PsrvBoot boot) {
        super("boot", boot.opt.getHome().toPath().resolve("hints").resolve("boot"));
        this.boot = boot;
        addManager(new BootProblems(boot));
    }


}
