/*
 * Client request for a process configuration. serialize builds an XML request carrying the process
 * id, the public-key flag and any caller variables. deserialize turns the XML reply into a
 * ProcessConfig. It picks the password codec from the flag in the reply and copies each property
 * through an inspector that decrypts brace-prefixed values. Only if some value referenced
 * ${config.…} does it then resolve those references inside each config node found under opaque
 * nodes.
 */
package com.dorsavia.soa.config.impl.ibus.clt.req;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.ConfigInspector;
import com.dorsavia.fmk2.util.cfg.PasswordPty;
import com.dorsavia.fmk2.util.cfg.PropertyCodec;
import com.dorsavia.fmk2.util.cfg.PropertyCodecImpl;
import com.dorsavia.fmk2.util.cfg.PropertyDecoder;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.XMLConfigBuilder;
import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ixs.parse.AbstractVariableResolver;
import com.dorsavia.ixs.parse.IXS;
import com.dorsavia.soa.config.ProcessConfig;
import com.dorsavia.soa.config.impl.ProcessConfigImpl;
import com.dorsavia.soa.config.impl.ibus.CSConst;
import com.dorsavia.soa.config.impl.ibus.clt.CSClient;
import com.dorsavia.soa.config.impl.ibus.clt.CSCnxData;
import com.dorsavia.soa.impl.ibus.util.AbstractClientPromise;
import com.dorsavia.util.crypt.AsymetricCodec;
import com.dorsavia.util.crypt.AsymetricUtils;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Request configuration to the Process Server.
 * <p>
 *     Passwords properties can be encoded through two different ways: either using the asymmetric codec provided by the bus or using the legacy codec.
 *     Default is the asymmetric codec.
 * </p>
 * <p>
 *     Some values may be defined using the ${config....} notation.
 *     If so, they are evaluated in a second pass once the passwords have been decrypted.
 * </p>
 */
public class GetConfigPromise extends AbstractClientPromise<CSCnxData, String, ProcessConfig> {

    /**
     * Optional caller variables, sent as a child node of the request; null sends none.
     */
    private final Config variables;

    public GetConfigPromise(CSClient cs, Config variables) {
        super(cs);
        this.variables = variables;
    }

    @Override
    protected int getPeerId(CSCnxData cnx) {
        return cnx.srvId;
    }

    @Override
    protected ProcessConfig deserialize(byte[] msg, int off, int len) {
        try {
            XMLConfigBuilder builder = new XMLConfigBuilder(null, true);
            Config cfg = IXS.parse(msg, off, len, builder);
            // The codec follows the flag found in the reply, not the one sent. The server writes
            // the flag only after it has translated passwords.
            PropertyCodec codec = CSConst.GetConfig.USE_PUBLIC_KEY.getBool(cfg) ? getBusCodec() : PropertyCodec.LEGACY_CODEC;
            cfg.setCodec(codec);
            // An AtomicBoolean lets the lambda record the need for a second pass, because locals
            // captured by a lambda must be effectively final.
            AtomicBoolean needSecondPass = new AtomicBoolean(false);
            ConfigInspector inspector = (property, value) -> {
                if (value != null) {
                    // A reference is only noted here. It is resolved after the copy, when any
                    // password it points to is already decrypted in res.
                    if (value.contains("${config.")) {
                        needSecondPass.set(true);
                    }
                    //XXX: Brute, could be more specialized
                    if (value.startsWith("{")) {
                        return PasswordPty.decryptIfNeeded(property, value, codec.getDecoder());
                    }
                }
                return value;
            };
            Config res = new ConfigImpl();
            // The inspector's return value is what lands in res, so res holds decrypted values
            // while cfg keeps the encoded ones.
            cfg.dumpInto(res, inspector);
            if (needSecondPass.get()) {
                // Only config nodes nested under opaque nodes are resolved; references anywhere
                // else stay as written.
                res.streamNodes("opaque")
                .flatMap(opaque -> opaque.streamNodes("config"))
                .forEach(config -> {
                    // Each config node resolves against itself. For example, with user=app and
                    // url=${config.user}@db, resolve is asked for key config.user and answers app
                    // from that same node.
                    Resolver resolver = new Resolver(config);
                    // The fresh target is thrown away. dumpInto serves only to visit each
                    // property, and the set writes the evaluated value back into config itself.
                    config.dumpInto(Configs.create(), (property, value) -> {
                        if (value != null && value.contains("${config.")) {
                            config.set(property, resolver.evaluate(value));
                        }
                        return "";
                    });
                });
            }
            return new ProcessConfigImpl(res);
        } catch (Exception e) {
            // Parse and decoding failures, checked ones included, are rethrown through
            // ExceptUtils.
            throw ExceptUtils.rethrow(e);
        }
    }

    /**
     * Variable resolver that answers config.-prefixed keys from one config node. It returns the
     * given default for any other key, and for a property that is missing.
     */
    private static class Resolver extends AbstractVariableResolver {

        static final String CONFIG_PREFIX = "config.";

        private final Config res;

        Resolver(Config res) {
            this.res = res;
        }

        @Override
        public String resolve(String key, String def) {
            if (key.startsWith(CONFIG_PREFIX)) {
                // Example: key config.db.password looks up property db.password.
                String ptyName = key.substring(CONFIG_PREFIX.length());
                String val = res.getString(ptyName);
                return val != null ? val : def;
            } else {
                return def;
            }
        }
    }

    /**
     * Builds a decode-only codec from the bus client's asymmetric codec; its encoder returns
     * values unchanged.
     */
    private PropertyCodecImpl getBusCodec() {
        AbstractClient bus = (AbstractClient) clt.getConnection().getFactory().getBus();
        AsymetricCodec busCodec = bus.getCodec();
        // If the bus has no asymmetric codec, decoding falls back to the legacy decoder even
        // though the reply asked for the public key.
        PropertyDecoder decoder = busCodec != null ? (name, val) -> AsymetricUtils.decodeString(busCodec, val) : PropertyCodec.LEGACY_CODEC.getDecoder();
        return new PropertyCodecImpl(decoder, (name, val) -> val);
    }

    @Override
    protected byte[] serialize(String req) {
        ConfigImpl c = new ConfigImpl();
        CSConst.GetConfig.PROCESS_ID.set(c, req);
        // The cast holds because the constructor only accepts a CSClient as the client.
        CSConst.GetConfig.USE_PUBLIC_KEY.set(c, ((CSClient) clt).isUsePublicKey());
        if (variables != null) {
            c.addNode(CSConst.GetConfig.NODE_VARIABLES, variables);
        }
        // The XML root is the GetConfig request name, the same name under which GetConfigSrvLegacy
        // registers its handler.
        return c.toXML(CSConst.REQ_GET_CONFIG).getBytes(StandardCharsets.UTF_8);
    }

}
