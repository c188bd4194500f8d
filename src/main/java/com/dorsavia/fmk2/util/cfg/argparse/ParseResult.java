/*
 * Pairs the Config filled by ArgParser.parse with the leftover arguments that did not start with a
 * dash.
 */
package com.dorsavia.fmk2.util.cfg.argparse;

import com.dorsavia.fmk2.util.cfg.Config;

import java.util.List;

public class ParseResult {

  private final List<String> args;
  private final Config cfg;

  public ParseResult( Config cfg , List<String> args ){
    this.cfg = cfg;
    this.args = args;
  }

  public List<String> getArgs() {
    return args;
  }

  public Config getConfig(){
    return cfg;
  }
}
