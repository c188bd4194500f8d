/*
 * Implements IvyResolverManager over the REST API by listing, creating and updating Ivy resolvers
 * through HTTP and turning each reply into a RestIvyResolver. Every returned resolver passes
 * through configToResolver, which moves the XML held in the xmlSource text field into a parsed def
 * node. updateResolver does the reverse on the way out by putting the source text into xmlSource
 * before it posts.
 */
package com.dorsavia.psrv.rest;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.repo.IvyResolverManager;
import com.dorsavia.psrv.repo.impl.S;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RestIvyResolvers implements IvyResolverManager {
  private final RestApi api;

  public RestIvyResolvers(RestApi api) {
    this.api = api;
  }

  @Override public Collection<IvyResolver> getIvyResolvers() {
    try {
      List<Object> list = api.rest.getList("/api/repository/ivyResolver");
      // Each element is cast to a map, wrapped as a Config and passed through configToResolver, so
      // listed resolvers get the same def node as created ones; any failure becomes a
      // RuntimeException.
      return list.stream()
        .map(o -> (Map) o)
        .map(map -> Configs.fromMap("foo", map))
        .map(cfg -> configToResolver(cfg)
        ).collect(Collectors.toList());
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override public IvyResolver getById(String id) {
    throw new IllegalStateException("TODO");
  }

  @Override public IvyResolver updateResolver(String id, Config cfg, String source) {
    Config data = cfg.clone();
    // The server receives the XML as plain text under xmlSource, and configToResolver parses it
    // back out of the reply.
    data.setText("xmlSource", source);

    try {
      return configToResolver(api.rest.postAndGetConfig(Urls.IVY_RESOLVER(id), data, S.IvyResolver._SCHEMA));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override public IvyResolver createResolver() {
    // Creates a resolver from an empty Config, so every field comes from the server's reply.
    return createResolver(Configs.create());
  }

  @Override public IvyResolver createResolver(Config config) {
    try {
      // No schema is passed, so the reply is read as a plain Config.
      Config cfg = api.rest.postAndGetConfig("/api/repository/ivyResolver", config, null);
      return configToResolver(cfg);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Changes cfg in place. For example, an xmlSource of <a/><b/> becomes a def node parsed from
   * <def><a/><b/></def>; the wrapping element gives the text the single root that XML needs.
   * Without xmlSource, the Config is wrapped unchanged.
   */
  public IvyResolver configToResolver(Config cfg) {
    String source =  cfg.getString("xmlSource");
      if(source != null) {
        cfg.remove("xmlSource");
        cfg.addNode("def", Configs.parseXmlString("<def>" + source + "</def>"));
    }

    return new RestIvyResolver(cfg, this);
  }

  @Override public void deleteResolver(String id) {
    throw new IllegalStateException("TODO");
  }

  @Override public File getDir() {
    return null; // TODO
  }

  @Override public Collection<IvyResolver> getActiveResolvers() {
    throw new IllegalStateException("TODO");
  }
}
