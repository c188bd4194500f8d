/*
 * Represents one customer stored in a folder: its config goes to the superclass, its customer
 * distributions live in a collection under the distribs subfolder, and an environment manager is
 * chosen once in the constructor. Later calls only read these fields. getEnvRevision uses the env
 * manager's git helper to report the latest commit that touched a named environment.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerDistrib;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.EnvManager;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.impl.CfgCustomer;

import java.io.File;
import java.nio.file.Path;
import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;

public class FSCustomer extends CfgCustomer {

	private final File dir;
	private final Repository repo;
	private final FSCollectionIfc<CustomerDistrib> distribs;
	private final EnvManager envs;
	
	public FSCustomer(FS fs, File dir, Config cfg, CSOptions opt, Repository repo, ProcessServer srv) {
		super(cfg);
		this.dir = dir;
		this.repo = repo;
		this.distribs = fs.customerDistribs(new File(dir, "distribs"), repo, this);
		// A null git URL keeps environments as plain folders under dir/envs. Otherwise they live
		// in a git-managed folder named by the customer id.
		String url = getGitUrl();
		if (url == null) {
			this.envs = new FSEnvManager(fs, new File(dir, "envs"), opt, srv, repo, false);
		} else {
			File path = Settings.CUSTOMER_ENV_DIR.get(opt.getConfig());
			Path customerEnvDir;
			if (path == null) {
				// Falls back to the server home: with home /srv/ps and id c1, the env folder
				// becomes /srv/ps/customers/c1.
				customerEnvDir = opt.getHome().toPath().resolve("customers");
			} else {
				customerEnvDir = path.toPath();
			}
			this.envs = new FSGitEnvManager(fs, customerEnvDir.resolve(getId()), url, opt, repo, srv);
		}
	}

	@Override
	public Customer copy() {
		FSCustomer clone = (FSCustomer) this.clone();
		// The config is cloned so that edits on the copy do not reach this customer's stored
		// config.
		clone.cfg 	= clone.cfg.clone();
		return clone;
	}
	
	@Override
	public CustomerDistrib getDistribution() {
		String id = getDistributionId();
		return (id != null && distribs.hasItem(id)? distribs.get(id):null);
	}

	@Override
	public void ensureDistribExists() {
		String id = getDistributionId();
		if (id != null) {
			DistributionInfo dist = repo.getDistribution(id);
			// Creates an empty entry only when the repository knows the distribution and no entry
			// exists yet. After that, getDistribution returns it instead of null.
			if (dist != null && !distribs.hasItem(id)) {
				distribs.addOrUpdate(id, Configs.create());
			}
		}
	}
	
	
	@Override
	public EnvManager getEnvManager() {
		return envs;
	}
	
	@Override
	public String getEnvRevision(String name) {
		try {
			// Pending edits in the env folder are committed first, so the log below sees its
			// current state.
			envs.gt().commitDir(envs.getEnv(name).getDir(), () -> null, "Commit changes in envs if any");
			
			Path envRelPath = envs.gt().git().getRepository().getWorkTree().toPath().relativize(envs.getEnv(name).getDir().toPath());
	  		Iterator<RevCommit> commits = envs.gt().git().log().addPath(envRelPath.toString()).setMaxCount(1).call().iterator();
	  		// no commit yet for this env
	  		RevCommit commit = commits.hasNext() ? commits.next() : null;
	  		// The log is limited to one commit on the env's path relative to the work tree, so the
	  		// result is the newest commit touching it, or N/A if none.
	  		return commit == null?"N/A":commit.getName();
		} catch (Exception e) {
			throw ExceptUtils.asRuntime(e);
		}
	}

	
	@Override
	public File getDir() {
		return dir;
	}

}
