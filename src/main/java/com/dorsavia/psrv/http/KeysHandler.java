/*
 * Replaces the environment's key pair, either with a freshly generated one or with one uploaded as
 * XML, and re-encodes the stored configuration for the new keys. Both routes build a codec from
 * the new keys and run one git transaction. It migrates the local and plugin configs of every
 * module instance, rewrites keys.xml in the environment directory and schedules a hints recompute.
 * The caller then commits the transaction with its own message.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.CodecMigrator;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.soa.util.KeyUtil;

import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.io.File;

public class KeysHandler extends AbstractHandler {

	private static final Log log = Logging.get(KeysHandler.class);
	
	public KeysHandler(ProcessServer srv) {
		super(srv);
	}
	
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    @Route("/api/env/renewKeys")
	public String renewKeys() throws Exception {
    	Config cfg = KeyUtil.generateKeyPair();
		replaceEnvKeys(cfg).commit("Renew environment keys");
		return null;
	}
    
    @Post
    @JSON
    @WithPermission("CONFIGURE")
    @Route("/api/env/uploadKeys")
	public String uploadKeys() throws Exception {
    	// The request body must be a keys config in XML form.
    	Config cfg = Configs.parseXml(getRequest().getInputStream());
    	replaceEnvKeys(cfg).commit("Replace default environment keys with provided ones");
		return null;
	}
    
	private GitTransaction replaceEnvKeys(Config cfg) throws Exception {
		PropertyCodec codec = KeyUtil.createCodec(cfg);
		
		// Configs are migrated before keys.xml is replaced, inside the same transaction, so a
		// single commit carries both changes.
		return env.gt().trx().run(tx -> {
			migrateConfigs(codec, tx);
			
			// update global keys file
			File file = new File(env.getDir(), "keys.xml");
			log.info("Rewriting %s", file);
			cfg.saveAsXml(file);
			tx.addDir(file);
			
			// Environment keys changed, force hints reload
			srv.getHints().computeEnvHintsLater();
		});
	}

	private void migrateConfigs(PropertyCodec codec, GitTransaction tx) {
		for (EnvInstance i : env.getModuleInstances()) {
			// re-encode local config with the new codec
			if (i.hasLocalConfig()) {
				CodecMigrator mig = new CodecMigrator(i.getConfig(), codec);
				Config cfg = mig.migrate();
				// Only configs that the migrator reports as changed are rewritten and added to the
				// commit; the others stay untouched.
				if (mig.isUpdated()) {
					File file = new File(i.getDir(), "config.xml");
					log.info("Rewriting %s", file);
					i.updateConfigXml(cfg.toXML());
					tx.addDir(file);
				}
			}
			for (String plugin : i.getPluginConfigNames()) {
				Config orig = i.getPluginConfig(plugin);
				CodecMigrator mig = new CodecMigrator(orig, codec);
				Config cfg = mig.migrate();
				if (mig.isUpdated()) {
					// Plugin configs live at the instance dir, then plugins, then the plugin name,
					// then config.xml.
					File file = i.getDir().toPath().resolve("plugins").resolve(plugin).resolve("config.xml").toFile();
					log.info("Rewriting %s", file);
					cfg.saveAsXml(file);
					tx.addDir(file);
				}
			}
		}
	}
}
