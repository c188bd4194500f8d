/*
 * Copies a config tree into a new ConfigImpl that uses another PropertyCodec and re-encrypts
 * secret values along the way. migrate gives the target the source's schema and name, then
 * dumpInto walks the source and calls one of the two inspect methods for each property. Secret
 * values are decrypted with the source codec's decoder and encrypted with the target codec's
 * encoder, and all other values pass through unchanged.
 */
package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.util.PropUtils;
import com.dorsavia.util.crypt.AsymetricUtils;

/**
 * Helper class to migrate a tree between two different codecs.
 * 
 */
public class CodecMigrator implements ConfigInspector {

    private final Config cfg;
    private final PropertyCodec next;
    private final PropertyDecoder decoder;
    private boolean updated;
    
    public CodecMigrator(Config cfg, PropertyCodec next) {
        this.cfg = cfg;
        this.next = next;
        // The decoder is taken from the source codec at construction, so the source must still
        // hold its old codec at this point.
        decoder = cfg.getCodec().getDecoder();
    }
    
    public Config migrate() {
        ConfigImpl res = new ConfigImpl();
        res.setSchema(cfg.getSchema());
        res.setCodec(next);
        res.setName(cfg.getName());
        cfg.dumpInto(res, this);
        return res;
    }
    
    public boolean isUpdated() {
        // This is meaningful only after migrate, and it becomes true once any secret value has
        // passed through an inspect method.
        return updated;
    }
    
    @Override
    public String inspect(Config node, Property<?> property, String value) {
        if (property instanceof PasswordPty) {
            updated = true;
            String clear = PasswordPty.decryptIfNeeded(property.getName(), value, this.decoder);
            return PasswordPty.encryptIfNeeded(property.getName(), clear, next.getEncoder());
        }
        else
            return value;
    }
    
    @Override
    public String inspect(String property, String value) {
        // A property with no definition counts as secret when its name looks like a password or
        // when its value is already in encoded form.
        if (PropUtils.isPassword(property) || 
            (value != null && AsymetricUtils.isEncoded(value))) {
            updated = true;
            String clear = PasswordPty.decryptIfNeeded(property, value, this.decoder);
            return PasswordPty.encryptIfNeeded(property, clear, next.getEncoder());
        }
        else
            return value;
    }
}
