/*
 * Command-line entry that strips every "-installOnly" token from the arguments, builds CSOptions
 * from the rest with a new DefaultAppContext and runs the PsrvBoot install step.
 */
package com.dorsavia.psrv.util;

import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.util.function.Predicate;
import java.util.stream.Stream;

public class InstallCmd
{
  static private String[] filterArgs(String[] args)
  {
    return Stream.of(args).filter(Predicate.isEqual("-installOnly").negate()).toArray(String[]::new);
  }

  static public void main(String[] args) throws Exception
  {
    CSOptions opt = CSOptions.initFromArgs(new DefaultAppContext(), filterArgs(args));
    new PsrvBoot(opt).install();
  }
}
