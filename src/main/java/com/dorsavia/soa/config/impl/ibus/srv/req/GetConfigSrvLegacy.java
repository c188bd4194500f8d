/*
 * Serves get-config requests under the main config service name. It opens its own bus client,
 * routes GetConfig XML requests to the service, and replies with the process configuration as XML.
 * Before replying, passwords are re-encoded for the requesting peer. The session's asymmetric
 * codec is used when the client asked for it and the session has one; otherwise the legacy codec
 * is used.
 */
package com.dorsavia.soa.config.impl.ibus.srv.req;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.cfg.CodecMigrator;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.PropertyCodecImpl;
import com.dorsavia.fmk2.util.cfg.PropertyEncoder;
import com.dorsavia.ibus.srv.AbstractClientSession;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.config.ConfigService;
import com.dorsavia.soa.config.impl.ProcessConfigImpl;
import com.dorsavia.soa.config.impl.ibus.CSConst;
import com.dorsavia.soa.config.impl.ibus.srv.CSFrontEnd;
import com.dorsavia.soa.impl.ibus.util.XMLRequests;
import com.dorsavia.util.crypt.AsymetricCodec;
import com.dorsavia.util.crypt.AsymetricUtils;

import java.util.concurrent.CompletableFuture;

public class GetConfigSrvLegacy {

    private static final Log log = Logging.get(GetConfigSrvLegacy.class);

    private final ConfigService service;
    private final LocalClient bus;

    public GetConfigSrvLegacy(CSFrontEnd fe, ConfigService service) {
        this.service = service;
        // The bus client is registered under SRV_MAIN, the name that CSCnxData resolves into srvId
        // for clients.
        bus = fe.createClient(CSConst.SRV_MAIN);
        EventQueue queue = fe.getCtx().getEventQueue();
        XMLRequests handler = new XMLRequests(bus, queue, "ConfigServiceProtocol");
        handler.add(CSConst.REQ_GET_CONFIG, this::onGetConfig);
        bus.setListener(handler);
    }

    private void onGetConfig(int peer, Config req, CompletableFuture<String> cf) {
        boolean usePublicKey = CSConst.GetConfig.USE_PUBLIC_KEY.getBool(req);
        Config variables = req.getNode(CSConst.GetConfig.NODE_VARIABLES, false);
        service.getConfig(CSConst.GetConfig.PROCESS_ID.get(req), variables).then(processConfig -> {
            Config cfg = ((ProcessConfigImpl) processConfig).asConfig();
            // The reply is built only once the service's promise resolves, and the peer id is
            // carried along so the right session's codec is used.
            cf.complete(encryptForClient(peer, cfg, usePublicKey));
        }).fail(cf::completeExceptionally);
    }

    private String encryptForClient(int peer, Config cfg, boolean usePublicKey) {
        AbstractClientSession session = (AbstractClientSession) bus.getServer().getSession(peer, true);

        AsymetricCodec sessionCodec = session.getCodec();
        // Example: with usePublicKey false, or a session without a codec, passwords are written
        // with the legacy encoder.
        PropertyEncoder enc = sessionCodec != null && usePublicKey ? (name, val) -> AsymetricUtils.encodeString(sessionCodec, val) : PropertyCodec.LEGACY_CODEC.getEncoder();

        PropertyCodec codec = new PropertyCodecImpl((name, val) -> val, enc);
        return convert(cfg, codec, usePublicKey).toXML("ProcessConfig");
    }

    private Config convert(Config cfg, PropertyCodec codec, boolean usePublicKey) {
        // A config with no codec is sent untouched, because there is nothing to translate from.
        if (cfg.getCodec() == null) {
            if (log.isDebugEnabled()) {
                log.debug("No codec in configuration");
            }
            return cfg;
        }
        CodecMigrator mig = new CodecMigrator(cfg, codec);
        Config res = mig.migrate();
        // The flag is written into the reply only when passwords were translated. The client reads
        // it to choose its decoder, so an unchanged config carries whatever flag it already held.
        if (mig.isUpdated()) {
            if (log.isDebugEnabled()) {
                log.debug("Some passwords were translated");
            }
            CSConst.GetConfig.USE_PUBLIC_KEY.set(res, usePublicKey);
            return res;
        } else {
            return cfg;
        }
    }
}
