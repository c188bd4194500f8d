/*
 * Starts a process's modules from configuration. init finds the config service, or uses one that
 * was set, and fetches the ProcessConfig with a runDir variable. It records the server info and
 * turns each OpaqueConfig into a builder paired with its config. Every builder then reserves its
 * services on the rendezvous API, and only after that is each module built on its own thread.
 * While the context is suspended, only hot-backup modules are built at once, and the rest wait for
 * activation. Progress, module success and failures go to PushMonitoringService publishers when
 * publishProgress is set.
 */
package com.dorsavia.soa;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.StackUtil;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.progress.ActiveStep;
import com.dorsavia.fmk2.util.progress.DefaultProgress;
import com.dorsavia.fmk2.util.progress.Progress;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.config.AbstractConfigBuilder;
import com.dorsavia.soa.config.ConfigService;
import com.dorsavia.soa.config.OpaqueConfig;
import com.dorsavia.soa.config.ProcessConfig;
import com.dorsavia.soa.impl.AbstractTool;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.mon.Publisher;
import com.dorsavia.soa.mon.PushMonitoringService;
import com.dorsavia.soa.rv.RendezvousAPI;
import com.dorsavia.soa.rv.impl.RendezvousAPIImpl;
import com.dorsavia.timer.LLLimiter;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A service container managed by a {@link ConfigService config service}. Connects to the config service
 * to get the configuration and starts its modules.
 */
public class ServiceContainer extends AbstractTool implements Disposeable {
  public static final String INSTANCE_RESOURCE_TYPE="instance";
  public static final String CONTAINER_RESOURCE_TYPE="container";
  public static final String SUCCESSFUL_INIT="successfulInit";
  public static final String CONTAINER_SUSPENDED="suspended";
  public static final String ERROR="error";
  public static final String STACK_TRACE="stackTrace";
  
  /**
   * Read from the system property progressThrottleMillis, default 400. It is passed to the limiter
   * on every progress change of a module.
   */
  private static final long PROGRESS_THROTTLE_MILLIS = Long.getLong("progressThrottleMillis", 400);
  private final Log log;

  private final RendezvousAPIImpl rv;
  private final Config variables;

  private String processId;
  
  /**
   * These steps join the inherited progress. init starts the first, switches to the second once a
   * config service is found, and marks it done when the configuration arrives.
   */
  private final ActiveStep WAIT_CONFIG_SERVICE = step("Looking for configuration service");
  private final ActiveStep WAIT_CONFIG = step("Fetching configuration");
  private boolean publishProgress;
  private ConfigService configService;
  private ClassLoader classLoader;
  
  private boolean ignoreUnknownModules;
  
  public ServiceContainer(String processId) {
    this(new SOAContextBuilder().processId(processId).get());
  }
  
  public ServiceContainer(SOAContext ctx) {
    super(ctx);
    this.log = Logging.get(ServiceContainer.class, ctx.getProcessId());
    // Builder classes are loaded with this loader in getBuilder; setClassLoader must run before
    // init to change it.
    classLoader=getClass().getClassLoader();
    rv = (RendezvousAPIImpl) RendezvousAPI.get(ctx);
    
    this.processId = ctx.getProcessId();
    try {
      // The run directory is made canonical and uses forward slashes, so C:\run becomes "C:/run".
      // It is sent to the config service as the runDir variable. An IOException here makes the
      // constructor fail.
      this.variables = Configs.create("runDir", new File(ctx.getRunDir()).getCanonicalPath().replace(File.separator, "/"));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    progress.setDescription("Init container '" + ctx.getProcessId() + "'");
    
  }

  /**
   * Changes only the id used to fetch the configuration and in logs. Publisher resource keys still
   * use ctx.getProcessId().
   */
  public void setProcessId(String processId) {
    this.processId = processId;
  }

  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public void setConfigService(ConfigService configService) {
    this.configService = configService;
  }
  
  private Promise<ConfigService> queryConfigService() {
    // A config service set with setConfigService skips the lookup.
    if (configService != null) return Promise.resolvedPromise(configService);
    return ctx.queryService(ConfigService.class);
  }
  
  /* Fetch configuration, config service instances and deploy them. */
  public Promise<?> init() {
    // The rendezvous API hears about the start before any reservation, and hears onFirstPassDone
    // only after every module has reserved.
    rv.onStartContainer();
    WAIT_CONFIG_SERVICE.start();
    return queryConfigService()
            .thenCompose(cs -> {
              WAIT_CONFIG_SERVICE.switchTo(WAIT_CONFIG);
              return cs.getConfig(processId, variables);
            })
            .then(psConf -> {
              if(log.isDebugEnabled()) log.debug("Received configuration: " + psConf.toString());
              ((SOAContextImpl) ctx).setServerInfo(psConf.getProcessInfo(), false);
              WAIT_CONFIG.done();
            })
            .thenApplyAsync(this::toConfigs)
            .then(this::preConfigure).thenCompose(this::finishInitialization);
  }

  private Promise<?> finishInitialization(Collection<ParsedModuleConfig> configs) {
    // Suspension is read once here, so a later activation does not change which modules count as
    // cold.
    boolean suspended = ctx.isSuspended();
    Promise<?> hotModules = initHotBackupModules(suspended, configs);
    // Cold modules wait for activation, then publish the process info and suspended=false before
    // building. When suspended they are the non-hot-backup modules, otherwise all of them. For
    // example, suspended with hot-backup A and plain B: A builds now and B after activation. Not
    // suspended: both build after activation.
    Promise<?> coldModules = ctx.onActivate()
            .then(__ -> {
              // If we have the process info, publish it through the link
              if (ctx.getProcessInfo() != null) {
                ((SOAContextImpl) ctx).getLink().publishProcessInfo();
              }
            })
            .then(__ -> getContainerPublisher().then(p -> p.publish(CONTAINER_SUSPENDED, false)))
            .thenCompose(__ -> Promise.stream(configs.stream()
            .filter(c -> !suspended || !c.opaque.isHotBackup()).map(this::initModule)));
    // Container success is reported only after the cold promise and then the hot promise resolve.
    return coldModules.thenCompose(__ -> hotModules)
            .then((x) -> {
              reportContainerSuccess();
    });
  }

  private Promise<?> initHotBackupModules(boolean suspended, Collection<ParsedModuleConfig> configs) {
    if (suspended) {
      log.info("Suspended. Waiting for remote activation.");
      // Publishes suspended=true without waiting, and regardless of publishProgress.
      getContainerPublisher().then(p -> p.publish(CONTAINER_SUSPENDED, true));
      return Promise.stream(configs.stream().filter(c -> c.opaque.isHotBackup()).map(this::initModule));
    } else {
      // When not suspended there are no hot modules to wait for, so an already resolved promise is
      // returned.
      return Promise.resolvedPromise("");
    }
  }
  
  public void setIgnoreUnknownModules(boolean ignoreUnknownModules) {
    this.ignoreUnknownModules = ignoreUnknownModules;
  }
  
  private Collection<ParsedModuleConfig> toConfigs(ProcessConfig cfg) {
    ArrayList<ParsedModuleConfig> res = new ArrayList<>();
    for (OpaqueConfig opaque : cfg.getConfigs()) {
      // An ignored module gets no builder. Otherwise getBuilder throws for a missing builder
      // class, which stops init.
      if (!isIgnored(opaque)) res.add(new ParsedModuleConfig(getBuilder(opaque), opaque));
    }
    return res;
  }

  /**
   * The check only happens when ignoreUnknownModules is set. The class is resolved with
   * Class.forName, and a missing class is logged and the module dropped.
   */
  private boolean isIgnored(OpaqueConfig c) {
    boolean ignored = false;
    if (ignoreUnknownModules) {
      try {
        Class.forName(c.getBuilderClass());
      } catch (ClassNotFoundException e) {
        log.warn("Ignoring unknown module %s: %s not in classpath", c.getModuleDependency(), c.getBuilderClass());
        ignored = true;
      }
    }
    return ignored;
  }
    
  private void preConfigure(Collection<ParsedModuleConfig> configs) {
    for (ParsedModuleConfig c : configs) {
      preConfigure(c);
    }
    rv.onFirstPassDone();
  }

  
  /**
   * Adds the module's progress as a sub-step of the container progress and hooks up its publishing
   * before reserving services. A failed reservation is reported with a bounded wait of get(1000)
   * and then rethrown unchecked.
   */
  public ParsedModuleConfig preConfigure(ParsedModuleConfig c) {
    Progress progress = c.builder.getProgress();
    publishProgress(c.opaque, progress);
    
    this.progress.addStep(progress, true);
    
    try {
      c.builder.reserveServices(rv, c.opaque);
    } catch (Exception e) {
      log.error(e, "could not initialize %s: %s", c.builder.getName(), e);
      try {
        reportFailure(c.opaque, e).get(1000);
      } catch (Exception ex) {
        log.error(ex, "Timeout while reporting failure for %s", c.opaque.getInstanceId());
      }
      throw ExceptUtils.asRuntime(e);      
    }

    return c;
  }

  /**
   * Each module builds on a new thread. The returned promise resolves with the module's name, or
   * rejects with the build error after the failure report. A failed success report is only logged.
   * A builder that left its progress incomplete has it forced to complete.
   */
  public Promise<Object> initModule(ParsedModuleConfig c) {
    PromiseImpl<Object> promise = new PromiseImpl<>();
    OpaqueConfig cfg = c.opaque;
    String name = c.builder.getName();
    new Thread(getThreadName(c.builder, cfg)) {
      @Override
      public void run() {
        log.info("Building config with %s: %s", name, cfg.getConfig());
        Promise.compose(()->c.builder.build(cfg))
                .then(x -> {
                  log.info("successfully initialized %s", name);
                  reportModuleSuccess(cfg).fail(log::error);
                  
                  DefaultProgress progress = c.builder.getProgress();
                  if (!progress.isComplete()) progress.complete();
                  
                  promise.resolve(cfg.getName());
                }).fail(t -> {
                  log.error(t, "could not initialize %s: %s", name, t);
                  try {
                    reportFailure(cfg, t).get(1000);
                  } catch (Exception e) {
                    log.error(e, "could not report failure for %s", cfg.getInstanceId());
                  } finally {
                    promise.reject(t);
                  }
                });
      }
    }.start();
    return promise;
  }
  
  /**
   * A builder class com.foo.mod.XBuilder with instance "i1" and no name gives "c.f.mod.X-i1". The
   * first regex shortens the second package segment to one letter, and the second drops "Builder"
   * together with a preceding '.' or '$'.
   */
  private String getThreadName(AbstractConfigBuilder builder, OpaqueConfig cfg){
    return String.format("%s-%s%s",
            builder.getClass().getName()
            .replaceAll("com\\.(\\w)\\w*\\.(.*)", "c.$1.$2")
            .replaceAll("[$.]?Builder", ""),
            cfg.getInstanceId(),
            cfg.getName() == null ? "" : "-" + cfg.getName()
    );
  }

  /**
   * The builder class needs a public constructor that takes an SOAContext. A missing class becomes
   * an IllegalStateException naming the module. Other reflective errors are rethrown unchecked, so
   * the null return is never reached.
   */
  public AbstractConfigBuilder getBuilder(OpaqueConfig cfg) {
    String builder = cfg.getBuilderClass();
    if (builder == null || builder.isEmpty()) {
      throw new IllegalStateException("No config builder class found in instance " + cfg);
    } else {
      try {
        Class<?> cls = classLoader.loadClass(builder);
        Constructor<?> c = cls.getConstructor(SOAContext.class);
        return (AbstractConfigBuilder) c.newInstance(ctx);
      } catch (ClassNotFoundException e) {
         throw new IllegalStateException(String.format("Builder of module %s not found (%s). Check your classpath.", cfg.getModuleDependency(), builder));
      } catch (Exception e) {
        ExceptUtils.throwAsUnchecked(e);
        return null;
      }
    }
  }

  private Promise<?> reportFailure(OpaqueConfig cfg, Throwable t) {
    // Without publishProgress nothing is published and the promise is already resolved.
    if (!publishProgress) return Promise.resolvedPromise(null);
    String msg = t.toString(); 
    String trace = StackUtil.getStackTrace(t); 
    // Publishes the error and stack trace to both the instance and the container resource, and
    // marks the container as not successfully initialised. Publish failures are only logged.
    return Promise.stream(
            getInstancePublisher(cfg.getInstanceId()).then(m -> m.publish(ERROR, msg, STACK_TRACE, trace))
              .fail(e -> log.error(e, "could not publish module init error for %s", cfg.getInstanceId())), 
            getContainerPublisher().then(m -> m.publish(SUCCESSFUL_INIT, false, ERROR, msg, STACK_TRACE, trace))
              .fail(e -> log.error(e, "could not publish container init error for %s", (Object) processId)));
  }

  private Promise<?> reportModuleSuccess(OpaqueConfig cfg) {
    if (publishProgress) return getInstancePublisher(cfg.getInstanceId()).then(m -> m.publish(SUCCESSFUL_INIT, true));
    else return Promise.resolvedPromise(null);
  }

  /**
   * Runs whether or not publishProgress is set. It completes the container progress and publishes
   * success.
   */
  private void reportContainerSuccess() {
    progress.complete();
    getContainerPublisher().then(m -> m.publish(SUCCESSFUL_INIT, true));
  }

  private void publishProgress(OpaqueConfig cfg, Progress p) {
    if (publishProgress) {      
      LLTimer timer = SharedTimer.getDefault(ctx.getAppContext());
      getInstancePublisher(cfg.getInstanceId())
              .then(m->{
                // The listener is attached only once the instance publisher resolves. Each change
                // calls the limiter, which publishes the progress object itself, so later
                // publishes carry its current state.
                LLLimiter limiter = new LLLimiter(timer, () -> m.publish("progress", p));
                p.addListener((y,e) -> {
                  limiter.invoke(PROGRESS_THROTTLE_MILLIS);
                });
                
              });
    } 
  }

  private Promise<Publisher> getInstancePublisher(String instanceId) {
    // The key is the context's process id and the instance id, such as "proc1/i1". It waits for
    // authentication before looking up PushMonitoringService.
    String resourceKey = ctx.getProcessId() + "/" + instanceId;
    return ctx.whenAuthenticated()
            .thenCompose(__ -> ctx.queryService(PushMonitoringService.class))
            .thenCompose(s -> s.getPublisher(INSTANCE_RESOURCE_TYPE, resourceKey));
  }

  private Promise<Publisher> getContainerPublisher() {
    String resourceKey = ctx.getProcessId();
    return ctx.whenAuthenticated()
            .thenCompose(__ -> ctx.queryService(PushMonitoringService.class))
            .thenCompose(s -> s.getPublisher(CONTAINER_RESOURCE_TYPE, resourceKey));
  }

  public void setPublishProgress(boolean publishProgress) {
    this.publishProgress = publishProgress;
  }

  
  @Override
  public void dispose() throws Exception {
    // Disposing the container disposes its whole context.
    Dispose.dispose(ctx);
  }

  @Override
  public String toString() {
    return "ServiceContainer{" + processId + '}';
  }
  
  public void initShutdownHook(){
    // The hook disposes the context at JVM exit, and any error is only logged.
    Runtime.getRuntime().addShutdownHook(new Thread("Shutdown-Container"){
      @Override
      public void run() {
        try {
          ctx.dispose();
        } catch (Exception e) {
          log.error(e, "%s: Error in shutdown hook: %s", processId, e);
        }
      }
    });
    log.info("Created shutdown hook to dispose SOAContext");
  }

  public ConfigService getConfigService() {
    return configService;
  }
  
}
