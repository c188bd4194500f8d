/*
 * Serves HTTP endpoints to list, add, update, enable, disable and delete Ivy resolvers. Add,
 * update and delete commit the resolver directory through repo.gt(). Enable and disable only
 * change server options through srv.opt and make no commit. Every write route needs the
 * CONFIG_PSRV permission.
 */
package com.dorsavia.psrv.http.repo;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.http.AbstractHandler;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.repo.IvyResolverManager;
import com.dorsavia.psrv.repo.fs.FSIvyResolver;
import com.dorsavia.psrv.repo.impl.S;

import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.util.Collection;

public class IvyHandler extends AbstractHandler {
  public IvyHandler(ProcessServer srv) {
    super(srv);
  }

  @JSON
  @Route("/api/repository/ivyResolver")
  public Collection<IvyResolver> getResolvers() {
    return repo.getIvyResolvers().getIvyResolvers();
  }

  @JSON
  @Route("/api/repository/ivyResolver")
  @Post
  @WithPermission("CONFIG_PSRV")
  public IvyResolver addResolver() throws Exception {
    // Unknown entries in the body are logged as warnings and dropped before the config is used.
    Config cfg = readPostConfig(S.IvyResolver._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.WARN_IGNORE,
        false);

    return repo.gt().commitDir(repo.getIvyResolvers().getDir(), () -> {
      // The config and its "xmlSource" text both go through FSIvyResolver.tweakResolverConfig
      // before the resolver is created inside the commit.
      return repo.getIvyResolvers()
          .createResolver(FSIvyResolver.tweakResolverConfig(cfg, cfg.getString("xmlSource")));
    }, "Adding Ivy resolver %s", S.IvyResolver.ID.get(cfg));
  }

  @Route("/api/repository/ivyResolver/:id/enable")
  @Post
  @WithPermission("CONFIG_PSRV")
  public String enableResolver(String id) {
    srv.opt.enableResolver(id);
    return "";
  }

  @Route("/api/repository/ivyResolver/:id/disable")
  @Post
  @WithPermission("CONFIG_PSRV")
  public String disableResolver(String id) {
    srv.opt.disableResolver(id);
    return "";
  }

  @JSON
  @Route("/api/repository/ivyResolver/:id")
  @Post
  @WithPermission("CONFIG_PSRV")
  public IvyResolver updateResolver(String id) throws Exception {
    // INCLUDE keeps unknown entries in the config. "xmlSource" is read out and then removed, so it
    // reaches updateResolver only as a separate argument.
    Config cfg =
        readPostConfig(S.IvyResolver._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.INCLUDE);
    String source = cfg.getString("xmlSource");
    cfg.remove("xmlSource");
    return repo.gt().commitDir(repo.getIvyResolvers().getDir(),
      () -> repo.getIvyResolvers().updateResolver(id, cfg, source),
      "Updating resolver %s (%s)",
      id,
      cfg.getString("name"));
  }

  @Route("/api/repository/ivyResolver/:id")
  @Delete
  @WithPermission("CONFIG_PSRV")
  @JSON
  public void deleteResolver(String id) {
    IvyResolverManager mgr = repo.getIvyResolvers();
    // Looked up before deletion so that its name can go into the commit message.
    IvyResolver res = mgr.getById(id);
    repo.gt().commitDir(mgr.getDir(), () -> {
      mgr.deleteResolver(id);
    }, "Updating resolver %s (%s)", id, res.getName());
  }

}
