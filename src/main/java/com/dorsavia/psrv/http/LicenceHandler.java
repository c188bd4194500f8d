/*
 * Returns the licence text as bytes, without login. It takes the licence content from the
 * environment settings or, when that is null or empty, the repository property
 * horizonInternalLicence, and returns null when neither is set.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.impl.S;

import flak.annotations.Route;
import flak.login.LoginNotRequired;

public class LicenceHandler extends AbstractHandler {


	private static final Log log = Logging.get(LicenceHandler.class);

	public LicenceHandler(ProcessServer srv) {
		super(srv);
	}

	
	@Route("/api/licence/content")
	@LoginNotRequired
	public byte[] getLicenceContent(){
		final String horizonInternalLicence;
		Config cfg = srv.getEnvironment().getSettingsConfig();
		String licenceContent = S.EnvSettings.LICENCE_CONTENT.get(cfg);

		if (licenceContent == null || licenceContent.isEmpty()){
			horizonInternalLicence = srv.getRepository().getProperty("horizonInternalLicence");
			if (horizonInternalLicence != null){
				// The licence text itself is logged only at debug level; at info level only the
				// use of the fallback is noted.
				if (log.isDebugEnabled()){
					log.debug("Use Horizon internal licence: "+ horizonInternalLicence);
				}else{
					log.info("Use Horizon internal licence");
				}
				licenceContent=horizonInternalLicence;
			}
		}
		if (log.isDebugEnabled()){
			log.debug("Licence content is "+licenceContent);
		}
		return licenceContent != null ? licenceContent.getBytes() : null;
	}

}
