/*
 * In-memory configuration service that keys process configs by process ID. The constructors parse
 * "process" nodes into ProcessConfigImpl entries and signal readiness immediately. getConfig and
 * getConfigNow look entries up, and setConfiguration adds or replaces one. updateProperty edits a
 * property in place inside the stored tree, reaching nested nodes through path, where a segment
 * such as name[value] picks the child whose schema key property equals value. switchContext hands
 * the same map to a new instance, so changes through either instance are visible in both.
 */
package com.dorsavia.soa.config.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.config.ConfigService;
import com.dorsavia.soa.config.OpaqueConfig;
import com.dorsavia.soa.config.ProcessConfig;
import com.dorsavia.soa.config.UpdatePropertyRequest;
import com.dorsavia.soa.config.UpdatePropertyResult;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dummy local configurationData package.
 * Initialize with <code>&lt;process&gt;</code> nodes and associated Process IDs
 */
public class DummyConfigService extends AbstractConfigService implements ConfigService {

  /**
   * A Hashtable rejects null keys and values.
   */
  private final Map<String, ProcessConfig> configs;

  /**
   * Constructor.
   * 
   * @param atx
   *          Array of ATX strings, of the kind
   * 
   *          <pre>
   * &gt;ProcessConfig(processId=app1)
   * &gt;opaque
   * &gt;config(start=true)
   * &lt;config
   * &lt;opaque
   * &gt;opaque
   * &gt;agentInitData
   * &lt;agentInitData
   * &lt;opaque
   * &lt;ProcessConfig
   * 
   *          &gt;ProcessConfig(processId=app2) ...
   *          </pre>
   * 
   */
  public DummyConfigService(SOAContext ctx, String... atx) {
    // With no ATX strings an empty config is used, so the service starts with no processes.
    this(ctx, atx.length > 0 ? Configs.parseATX(atx) : Configs.create());
  }

  public DummyConfigService(SOAContext ctx, Config cfg) {
    super(ctx);
    configs = new Hashtable<>();
    // Each "process" node becomes one entry under its processId; a later node with the same ID
    // replaces the earlier one.
    cfg.streamNodes("process").forEach(
        ps -> configs.put(ps.getString("processId"), new ProcessConfigImpl(ps)));
    // Readiness is signalled only after the map is fully populated.
    fireReady();
  }

  private DummyConfigService(SOAContext ctx, Map<String, ProcessConfig> configs) {
    super(ctx);
    // The map is shared, not copied, with the instance that called switchContext.
    this.configs = configs;
    fireReady();
  }

  public DummyConfigService switchContext(final SOAContext ctx) {
    return new DummyConfigService(ctx, configs);
  }

  @Override
  public Promise<ProcessConfig> getConfig(String processId, Config variables) {
    PromiseImpl<ProcessConfig> cf = new PromiseImpl<>();
    try {
      // An unknown ID resolves with null; a null ID makes Hashtable.get throw, so the promise is
      // rejected instead.
      cf.resolve(configs.get(processId));
    } catch (Exception ex) {
      cf.reject(ex);
    }
    return cf;
  }

  public void setConfiguration(String processId, String... atxConfig) {
    setConfiguration(processId, Configs.parseATX(atxConfig));
  }

  public void setConfiguration(final String processId, final Config cfg) {
    // The check is a case-insensitive substring test, so "process", "ProcessConfig" and any other
    // name containing "process" pass.
    if (!cfg.getName().toLowerCase().contains("process"))
      throw new IllegalArgumentException(
          "Config root element should be a <process> or <ProcessConfig> node, got '" + cfg.getName() + "'");
    for (Config opaque : cfg.getNodes("opaque", 0, 10000)) {
      opaque.getNode("config");
    }
    configs.put(processId, new ProcessConfigImpl(cfg));
  }

  public ProcessConfig getConfigNow(String processId) {
    return configs.get(processId);
  }

  @Override
  public Promise<UpdatePropertyResult> updateProperty(final UpdatePropertyRequest req) {
    // Processes are scanned in map order, and the first one holding an opaque with the instance ID
    // is the one changed; the log line is written once per process checked.
    for (ProcessConfig pconfig : configs.values()) {
      log.info("Updating configuration of %s (property %s, path %s)", req.getInstanceId(), req.getPropertyName(), req.getPath());
      final OpaqueConfig oConfig = pconfig.getConfig(req.getInstanceId());
      if (oConfig != null) {
        final Config config = oConfig.getConfig();
        // With no path, the property is set on the opaque's own config node.
        final Config toModify = req.getPath() == null ? config : path(config, req.getPath());
        toModify.set(req.getPropertyName(), req.getPropertyValue());
        return Promise.resolvedPromise(
            new UpdatePropertyResultImpl(String.format("Successfully changed property %s in%n%s", req.getPropertyName(), toModify)));
      }
    }
    return Promise.rejectedPromise("Cannot find instanceId " + req.getInstanceId());
  }

  /**
   * A segment like "adapter[tcp1]" matches with group 1 "adapter" and group 2 "tcp1"; segments
   * without brackets do not match.
   */
  private static final Pattern SELECT = Pattern.compile("(.+)\\[(.+)]");

  public static Config path(final Config config, final String path) {
    Config res = config;
    // For "a/b[x]//c" the segments are "a", "b[x]", "" and "c"; the empty one, as from a leading
    // or doubled slash, is skipped, so the walk goes a, then the b child keyed x, then c.
    for (final String node : path.split("/")) {
      if (!node.isEmpty()) {
        final Matcher select = SELECT.matcher(node);
        if (select.matches()) {
          final String nodeName = select.group(1);
          final String keyPropertyValue = select.group(2);
          res = getNode(res, nodeName, keyPropertyValue);
        } else
          res = res.getNode(node);
      }
    }
    return res;
  }

  /**
   * Returns the first child named nodeName whose key property, read as a string, equals
   * keyPropertyValue; it throws if there is none.
   */
  private static Config getNode(final Config config, final String nodeName, final String keyPropertyValue) {
    final List<Config> subConfigs = config.getNodes(nodeName);
    for (final Config subConfig : subConfigs) {
      // Each child's own schema supplies the key property name, and a schema without one aborts
      // the whole lookup.
      final String kp = getKeyProperty(subConfig.getSchema());
      final String kpv = subConfig.toStringMap().get(kp);
      if (keyPropertyValue.equals(kpv))
        return subConfig;
    }
    throw new RuntimeException(String.format("Could not find %s[%s] in %s", nodeName, keyPropertyValue, config));
  }

  private static String getKeyProperty(final Schema schema) {
    final String kp = schema.getKeyProperty();
    if (kp == null || kp.isEmpty()) {
      throw new RuntimeException("Missing keyProperty in schema " + schema);
    }
    return kp;
  }
}
