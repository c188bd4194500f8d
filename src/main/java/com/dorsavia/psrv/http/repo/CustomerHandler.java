/*
 * Serves HTTP endpoints for customers: listing, create, read, update and delete, bulk package
 * selection, service packs, and environments. Each change runs inside a git commit over the
 * affected directory, through repo.gt() or the customer's environment manager. Most changes also
 * call repo.fireUpdate for the customer so listeners see it. Every write route needs the CUSTOMERS
 * permission, while the read routes carry no permission annotation.
 */
package com.dorsavia.psrv.http.repo;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.AddRemovePackagesToCustomers;
import com.dorsavia.psrv.http.AbstractHandler;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerDistrib;
import com.dorsavia.psrv.repo.CustomerManager;
import com.dorsavia.psrv.repo.EnvInfo;
import com.dorsavia.psrv.repo.EnvManager;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.repo.impl.CfgDistEnvInfo;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.util.StringUtils;

import flak.annotations.Delete;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomerHandler extends AbstractHandler {
  /**
   * Field initializers run after super(srv) returns, so this reads repo as AbstractHandler set it.
   */
  private final CustomerManager mgr = repo.getCustomerManager();

  public CustomerHandler(ProcessServer srv) {
    super(srv);
  }

  @JSON
  @Route("/api/repository/customer")
  public Map<String, Customer> getCustomers() {
    // Keyed by customer id; if two customers shared an id, the later one would replace the
    // earlier.
    HashMap<String, Customer> res = new HashMap<>();
    for (Customer customer : mgr.getCustomers()) {
      res.put(customer.getId(), customer);
    }
    return res;
  }

  @JSON
  @Route("/api/repository/customer_namelist")
  public ArrayList<String> getCustomersNameList() {
    ArrayList<String> res = new ArrayList<>();
    for (Customer customer : mgr.getCustomers()) {
      res.add(customer.getId());
    }
    return res;
  }

  @JSON
  @WithPermission("CUSTOMERS")
  @Route("/api/repository/customer")
  @Post
  public Customer addCustomer(Map<String, Object> req) {
    // The id comes from the request body and is cast to String, so a non-string value throws
    // ClassCastException.
    String id = (String) req.get("id");
    // The new customer's directory is added to the transaction so that its files are part of the
    // commit. The customer is then read back from the manager after the commit.
    repo.gt().trx().run(t -> {
      Customer customer = mgr.addCustomer(id);
      t.addDir(customer.getDir());
    }).commit("Add customer '%s'", id);
    return mgr.getCustomer(id);
  }

  @JSON
  @Route("/api/repository/customer/:id")
  public Customer getCustomer(String id) {
    return mgr.getCustomer(id);
  }

  @JSON
  @WithPermission("CUSTOMERS")
  @Route("/api/repository/customer/:id")
  @Delete
  public Customer deleteCustomer(String id) {
    // Fetched before deletion so that its directory is known for the commit and it can be returned
    // to the caller.
    Customer customer = mgr.getCustomer(id);
    repo.gt().commitDir(customer.getDir(), () -> {
      mgr.deleteCustomer(id);
    }, "Deleting customer '%s'", id);
    return customer;
  }

  @JSON
  @Route("/api/repository/customer/:id")
  @WithPermission("CUSTOMERS")
  @Post
  public Customer updateCustomer(String id) throws Exception {
    // The body is parsed and checked against the customer schema before any commit starts.
    Config cfg = readPostConfig(S.Customer._SCHEMA, true);
    Customer customer = mgr.getCustomer(id);
    return repo.gt().commitDir(customer.getDir(),
      () -> mgr.updateCustomer(id, cfg),
      "Update customer '%s'",
      id);
  }

  @JSON
  @WithPermission("CUSTOMERS")
  @Route("/api/repository/customer/addRemovePackages")
  @Post
  public String addRemovePackages(AddRemovePackagesToCustomers req) {
    // Each id list is shortened with StringUtils.ellipsis(10, ...) so that large selections keep
    // the message short.
    String message = String.format("Updating packages for customers %s: added %s removed %s ",
        StringUtils.ellipsis(10, req.customerIds),
        StringUtils.ellipsis(10, req.addedPackageIds),
        StringUtils.ellipsis(10, req.removedPackageIds));

    // Every customer is changed inside one transaction, and a single commit with this message is
    // made after the loop.
    srv.notif.run(message, () -> {
      repo.gt().trx().run(trx -> {
        for (String customerId : req.customerIds) {
          Customer customer = repo.getCustomerManager().getCustomer(customerId);
          CustomerDistrib dis = customer.getDistribution();
          for (String id : req.addedPackageIds)
            dis.selectPackage(id);
          for (String id : req.removedPackageIds)
            dis.deselectPackage(id);

          // The directory is added after the selection changes. The update event fires per
          // customer, before the shared commit.
          trx.addDir(customer.getDir());

          repo.fireUpdate(Customer.class, customer);
        }

        trx.commit(message);
      });

    });
    return null;
  }

  @Route("/api/repository/customer/:customerId/resetDeliveredJars/:distribId")
  @WithPermission("CUSTOMERS")
  @Post
  @Deprecated
  public String resetDeliveredJars(String customerId, String distribId) {
    Customer c = mgr.getCustomer(customerId);
    // The lambda's return value is what the endpoint returns, here an empty string.
    return repo.gt().commitDir(c.getDir(), () -> {
      c.getDistribution().resetDeliveredJars();
      repo.fireUpdate(Customer.class, c);
      return "";
    }, "Resetting delivered jar cache for customer '%s'", customerId);
  }

  @Route("/api/repository/customer/:id/release/:distId/:version")
  @Post
  @WithPermission("CUSTOMERS")
  @JSON
  public ServicePackInfo addOrUpdateServicePack(String customerId, String distId, String version) {
    Customer c = mgr.getCustomer(customerId);
    // getRelease(version, false) can give null for a release not yet created; the commit then
    // covers the customer directory instead.
    ServicePackInfo rel = c.getDistribution().getRelease(version, false);
    return repo.gt().commitDir(rel != null ? rel.getDir() : c.getDir(), () -> {
      Config cfg =
          readPostConfig(S.ServicePackInfo._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.WARN_IGNORE);
      // The customer id and version from the path overwrite any values sent in the body.
      S.ServicePackInfo.CUSTOMER_ID.set(cfg, customerId);
      S.ServicePackInfo.VERSION.set(cfg, version);

      // Auto-fill environment revisions
      fillEnvRevisions(cfg, c);

      ServicePackInfo info = c.getDistribution().addOrUpdateRelease(version, cfg);
      repo.fireUpdate(Customer.class, c);
      return info;
    }, "Add/update service pack %s %s", customerId, version);
  }

  /**
   * For each "env" node with no revision, the customer's current revision for that environment
   * name is written in. Revisions already given in the body are kept.
   */
  private void fillEnvRevisions(Config cfg, Customer c) {
    cfg.streamNodes("env").forEach(env -> {
      CfgDistEnvInfo info = new CfgDistEnvInfo(env);
      if (info.getRevision() == null) {
        S.ServicePackInfo.env.REVISION.set(env, c.getEnvRevision(info.getName()));
      }
    });
  }

  @Route("/api/repository/customer/:id/release/:distId/:version")
  @WithPermission("CUSTOMERS")
  @JSON
  @Delete
  public ServicePackInfo deleteServicePack(String customerId, String distId, String version) {
    Customer c = mgr.getCustomer(customerId);
    ServicePackInfo release = c.getDistribution().getRelease(version);
    // The commit covers the release's directory, which is read before the release is deleted.
    return repo.gt().commitDir(release.getDir(), () -> {
      ServicePackInfo info = c.getDistribution().deleteRelease(version);
      repo.fireUpdate(Customer.class, c);
      return info;
    }, "Delete service pack %s %s", customerId, version);
  }

  @Route("/api/repository/customer/:id/createEnv/:name")
  @WithPermission("CUSTOMERS")
  @Post
  @JSON
  public EnvInfo createEnvironment(String customerId, String name) {
    Customer c = mgr.getCustomer(customerId);
    EnvManager envs = c.getEnvManager();
    return envs.gt().commitDir(envs.getDir(), () -> {
      Environment env = envs.createEnv(name, false);
      EnvInfo info = env.getInfo();
      info.setCustomerId(c.getId());

      repo.fireUpdate(Customer.class, c);
      return info;
    }, "Create environment %s for %s", name.toUpperCase(), customerId);
  }

  @Route("/api/repository/customer/:id/updateEnv/:name")
  @WithPermission("CUSTOMERS")
  @Post
  @JSON
  public String updateEnvironment(String customerId, String name) throws Exception {
    Customer c = mgr.getCustomer(customerId);
    EnvManager envs = c.getEnvManager();
    // A missing environment is created before and outside the commit; the update inside the commit
    // then fills it from the server's environment.
    if (!envs.hasEnv(name))
      envs.createEnv(name);

    return envs.gt().commitDir(envs.getDir(), () -> {
      Environment env = envs.updateEnv(name, srv.getEnvironment(), false);
      env.getInfo().setCustomerId(customerId);

      repo.fireUpdate(Customer.class, c);
      return "";
    }, "Update environment %s for %s", name, customerId);
  }

  @Route("/api/repository/customer/:id/deleteEnv/:name")
  @WithPermission("CUSTOMERS")
  @Post
  @JSON
  public String deleteEnvironment(String customerId, String name) {
    Customer c = mgr.getCustomer(customerId);
    EnvManager envs = c.getEnvManager();

    return envs.gt().commitDir(envs.getDir(), () -> {
      envs.deleteEnv(name);
      repo.fireUpdate(Customer.class, c);
      return "";
    }, "Delete environment %s for %s", name, customerId);
  }

}
