/*
 * Collects the pieces of a java command line and puts them together in getAllArgs, in this order:
 * JVM options, an optional -classpath pair, the main class and then the application arguments. JVM
 * options are deduplicated. A prefixed option is dropped when any existing option starts with that
 * prefix, and only one -Xmx and one -Xms are kept. The dependency collection is only stored for
 * callers and never enters the argument list. The list getters return copies.
 */
package com.dorsavia.psrv.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

public class JavaLauncher
{
  static private final Log log = Logging.get(JavaLauncher.class);

  private int minJavaVersion;

  private final List<String> appArgs = new Vector<>();

  private String mainClass;
  private String classPath;
  private List<String> jvmArgs = new Vector<>();
  private Collection<Dependency> deps;

  public JavaLauncher(Class<?> mainClass)
  {
    this(mainClass.getName());
  }

  public JavaLauncher(String mainClass)
  {
    this.mainClass = mainClass;
  }

  public List<String> getAllArgs() throws Exception
  {
    // The constructors set the main class, but setMainClass(null) can clear it again, so it is
    // checked here.
    if(mainClass == null) throw new IllegalStateException("Main class not defined");

    ArrayList<String> res = new ArrayList<>();
    res.addAll(getJVMArgs());

    if(classPath != null){
      res.add("-classpath");
      res.add(classPath);
    }

    res.add(mainClass);
    res.addAll(appArgs);
    return res;
  }

  public List<String> getArgs()
  {
    return new ArrayList<>(appArgs);
  }

  public void addAppArgs(Iterable<?> args)
  {
    for(Object arg : args) appArgs.add(String.valueOf(arg));
  }

  public void addAppArgs(String...args)
  {
    Collections.addAll(appArgs, args);
  }

  public void setMainClass(String mainClass)
  {
    this.mainClass = mainClass;
  }

  public String getMainClass()
  {
    return mainClass;
  }

  public String getClassPath()
  {
    return classPath;
  }

  public void setClassPath(String classPath)
  {
    this.classPath = classPath;
  }

  public Collection<String> getJVMArgs()
  {
    return new ArrayList<>(jvmArgs);
  }

  public boolean canAddJVMArg(String arg)
  {
    // With "-Xmx512m" already present, "-Xmx1g" is refused. Any option that is neither -Xmx nor
    // -Xms is always accepted.
    if(arg.startsWith("-Xmx")) return !hasJVMArg("-Xmx");
    if(arg.startsWith("-Xms")) return !hasJVMArg("-Xms");
    return true;
  }

  public boolean hasJVMArg(String startsWith)
  {
   return jvmArgs.stream().anyMatch(s -> s.startsWith(startsWith));
  }

  public void addJVMArg(String arg)
  {
    addJVMArg(null, arg);
  }

  public void addJVMArg(String argPrefix, String argValue)
  {
    // A null or empty value is skipped. addSysProp passes String.valueOf(value), though, so a null
    // system property value arrives here as "null" and is added.
    if(argValue == null || argValue.isEmpty()) return;
    String arg = argValue;

    if(argPrefix != null && !argPrefix.isEmpty()){
      arg = (argPrefix != null ? argPrefix : "") + argValue;

      // The earlier value wins. With "-Dport=80" present, addSysProp("port", 90) builds the prefix
      // "-Dport=", finds a match and ignores the new option.
      if(hasJVMArg(argPrefix)){
        log.warn("ignore JVMArg [%s] because [%s] is already present in %s", arg, argPrefix, jvmArgs);
        return;
      }
    }

    if(!canAddJVMArg(arg)){
      log.warn("ignore JVMArg [%s] because already present in %s", arg, jvmArgs);
      return;
    }

    log.debug("addJVMArg: %s", arg);
    jvmArgs.add(arg);
  }

  public void addJVMArgs(String...args)
  {
    // Each option goes through the unprefixed path, so only the -Xmx/-Xms check can reject it.
    Stream.of(args).forEach(this::addJVMArg);
  }

  public void addSysProp(String key, Object value)
  {
    addJVMArg("-D" + key + "=", String.valueOf(value));
  }

  public void setDeps(Collection<Dependency> deps)
  {
    this.deps = deps;
  }

  public Collection<Dependency> getDeps()
  {
    return deps;
  }
}
