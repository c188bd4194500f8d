/*
 * Stores one customer's view of a distribution in a folder: selected packages under packages,
 * service-pack releases under releases, and delivery markers under deliveredJars. Selecting or
 * deselecting a package only adds or removes an empty entry. The selected package ids then decide
 * which package rules survive in toDistribution. Delivery tracking works by file existence:
 * markJarAsDelivered writes a small XML marker, jarWasAlreadyDelivered checks for it, and
 * resetDeliveredJars wipes the whole marker tree.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.repo.CustomerPackage;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.repo.impl.CfgCustomerDistrib;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.repo.ticket.Ticket;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class FSCustomerDistrib extends CfgCustomerDistrib {

	private final File dir;
	private final Repository repo;
	private final FSCustomer customer;
	private final FSCollectionIfc<CustomerPackage> packages;
	private final FSCollectionIfc<ServicePackInfo> releases;
	
	public FSCustomerDistrib(FS fs, File dir, Config cfg, Repository repo, FSCustomer customer) {
		super(cfg);
		this.dir = dir;
		this.repo = repo;
		this.customer = customer;
		this.packages = fs.customerPackages(new File(dir, "packages"), repo);
		this.releases = fs.servicePacks(new File(dir, "releases"), repo);
	}

	@Override
	public Collection<String> getPackageIds() {
		return packages.getAllIds();
	}
	
	@Override
	public void selectPackage(String packageId) {
		packages.addOrUpdate(packageId, Configs.create());
	}

	@Override
	public void deselectPackage(String packageId) {
		packages.remove(packageId);
	}
	
	@Override
	public boolean jarWasAlreadyDelivered(Dependency dep) {
		return getJarPath(dep).toFile().exists();
	}
	
	
	@Override
	public Config toDistribution(Distribution dis) {
		Config distrib 	= dis.asConfig().clone();
		
		// Only packageRule nodes whose package id this customer accepts are kept. The rest are
		// dropped from the clone, not from dis.
		distrib.replaceNodes("packageRule", distrib
				.getNodes("packageRule")
				.stream()
				.filter(n -> acceptsPackage(n.get(S.PackageRule.PACKAGE_ID)))
				.collect(Collectors.toList()));

		distrib.removeNodes("ticket");
		// Tickets are rebuilt from dis through the customer conversion. A ticket that converts to
		// null is left out entirely.
		for (Ticket t : dis.getTickets()) {
			Ticket tc = t.convertToCustomer(customer);
			if (tc != null) {
				distrib.addNode("ticket", tc.asConfig());
			}
		}
		
		return distrib;
	}
	

	@Override
	public Collection<ServicePackInfo> getReleases() {
		// Release ids are sorted with the comparator reversed, so the highest revision comes
		// first.
		return releases
				.getAllIds()
				.stream()
				.sorted(Collections.reverseOrder(new RevisionComparator()))
				.map(releases::get)
				.collect(Collectors.toList());
	}


	@Override
	public ServicePackInfo addRelease(String version, Config cfg) {
		// Validation runs before the collection is touched, so the config is checked against the
		// schema before it is stored.
		S.ServicePackInfo._SCHEMA.validate(cfg);
		return releases.addFromConfig(version, cfg);
	}
	


	@Override
	public ServicePackInfo deleteRelease(String version) {
		return releases.remove(version);
	}



	@Override
	public void updateRelease(ServicePackInfo pack) {
		releases.update(pack.getVersion(), pack);
	}



	@Override
	public String getPreviousVersion(String version) {
		// Keeps the ids the comparator ranks below version, sorts them ascending and takes the
		// last one, which is the nearest lower id. If none rank lower, get(-1) throws
		// IndexOutOfBoundsException.
		List<String> allIds = releases
				.getAllIds()
				.stream()
				.filter(v -> RevisionComparator.INSTANCE.compare(v, version) < 0)
				.collect(Collectors.toList());
		Collections.sort(allIds, RevisionComparator.INSTANCE);
		return allIds.get(allIds.size() - 1);
	}




	@Override
	public ServicePackInfo getRelease(String version, boolean strict) {
		return releases.get(version, strict);
	}




	private Path getJarPath(Dependency dep) {
		// Each dependency gets its own marker path: org o, name n, revision 1.0 gives
		// dir/deliveredJars/o/n/1.0.
		return  dir.toPath()
				.resolve("deliveredJars")
				.resolve(dep.getOrg())
				.resolve(dep.getName())
				.resolve(dep.getRevision());
	}
	
	
	@Override
	public void markJarAsDelivered(Dependency dep) {
		// The marker holds only a delivery timestamp. Its existence is what jarWasAlreadyDelivered
		// checks.
		Config cfg = Configs.create("timestamp", System.currentTimeMillis());
		cfg.setName("delivery");
		cfg.saveAsXml(getJarPath(dep).toFile());
	}
	
	
	@Override
	public void resetDeliveredJars() {
		try {
			// An IOException from the delete is passed on to the caller as an unchecked exception.
			Files.deleteRecursively(new File(dir, "deliveredJars"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
}
