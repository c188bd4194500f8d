/*
 * Character-typed property stored in a Config as text and read back as the first character of that
 * text.
 */
package com.dorsavia.fmk2.util.cfg;

public class CharPty extends AbstractProperty<Character> {

    public CharPty(String name, boolean required) {
        super(PtyType.CHAR, name, required);
    }

    public CharPty(String name, Character deflt) {
        super(PtyType.CHAR, name, deflt.toString());
    }

    public CharPty(Config meta) {
        super(PtyType.CHAR, meta);
    }

    public char toChar(String val) {
        // Null or empty text gives '?', and longer text keeps only its first character, so "yes"
        // reads as 'y'.
        return (val == null || val.isEmpty()) ? '?' : val.charAt(0);
    }

    @Override
    public Character get(Config cfg) {
        return getChar(cfg);
    }

    public char getChar(Config cfg) {
        return cfg.get(this);
    }

    public Character get(Config cfg, Character defaultValue) {
        // The fallback is used only when the property is unset in this config; a set value is
        // always read through cfg.get.
        if (cfg.isSet(this))
            return cfg.get(this);
        else
            return defaultValue;
    }

    @Override
    public void set(Config cfg, Character val) {
        String s = (val != null) ? val.toString() : null;
        cfg.set(this, s);
    }

    public void set(Config cfg, char val) {
        cfg.set(this, "" + val);
    }

    @Override
    public Character fromString(String value) {
        return toChar(value);
    }

}
