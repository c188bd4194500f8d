/*
 * Double-typed property stored as text and parsed with Double.parseDouble. It also carries an
 * optional decimals count that is read from its meta config and written back by toConfig and
 * addAttributes. Missing or empty text reads as 0.0, and text that cannot be parsed raises an
 * IllegalArgumentException naming the value and the property.
 */
package com.dorsavia.fmk2.util.cfg;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.util.Meta;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;

public class DoublePty extends AbstractProperty<Double> {

    /**
     * Stays at -1 unless the meta config sets a value.
     */
    private int decimals = -1;

    public DoublePty(String name, boolean required) {
        super(PtyType.DOUBLE, name, required);
    }
    
    public DoublePty(String name, double deflt) {
        super(PtyType.DOUBLE, name, Double.toString(deflt));
    }
    
    public DoublePty(Config meta) {
        super(PtyType.DOUBLE, meta);
        // The initial value is replaced only when the meta config explicitly sets the decimals
        // entry.
        if (meta.isSet(Meta.DECIMALS))
            this.decimals = meta.get(Meta.DECIMALS);
    }

    public double toDouble(String val) {
        if (val == null || val.isEmpty())
            return 0.0;
        else {
            try {
                return Double.parseDouble(val);
            }
            catch(Exception ex) {
                // For example, "1,5" fails to parse and is reported as Invalid value: (1,5) for
                // DoublePty, followed by the property's name.
                throw new IllegalArgumentException("Invalid value: (" + val + ") for "
                                            + getClass().getSimpleName() + " '" + name + "'");
            }
        }
    }
    
    @Override
    public Double get(Config cfg) {
        return getDbl(cfg);
    }
    
    public double getDbl(Config cfg) {
        // Without a config, the declared default is parsed, or 0.0 is used when there is no
        // default.
        return (cfg == null) ? getDefaultDouble()
                : cfg.get(this);
    }
    
    private double getDefaultDouble() {
        return (defaultValue == null) ? 0.0 : toDouble(defaultValue);
    }

    @Override
    public void set(Config cfg, Double val) {
        String s = (val != null) ? val.toString() : null;
        cfg.set(this, s);
    }
    
    public void set(Config cfg, double val) {
        cfg.set(this, Double.toString(val));
    }
    
    @Override
    public Double fromString(String value) {
        return toDouble(value);
    }
    
    @JsonProperty("decimals")
    public int getDecimals() {
        return decimals;
    }

    @Override
    public Config toConfig() {
        Config cfg = super.toConfig();
        // decimals is written here even while it is still -1, unlike the XML attribute below.
        Meta.DECIMALS.set(cfg, decimals);
        return cfg;
    }
    
    @Override
    protected void addAttributes(XMLWriter w) throws IOException {
        super.addAttributes(w);
        // -1 means no decimals configured
        if (decimals != -1) {
            w.addAttribute(Meta.DECIMALS.name, decimals);
        }
    }
}
