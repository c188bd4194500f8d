package com.dorsavia.fmk2.util.cfg;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.Meta;
import com.dorsavia.fmk2.util.cfg.util.OptionImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Python;

import java.util.Map;

/**
 * {@link Property} builder class. Provides convenient methods to create and manipulate
 * properties.
 */
@SuppressWarnings({"StringConcatenationMissingWhitespace", "SameParameterValue", "WeakerAccess"})
public class PtyBuilder {
    private static final Log log = Logging.get(PtyBuilder.class);
    // All metadata for the property is collected in this config, and each typed builder below is
    // constructed with this instance.
    private final Config info;

    public PtyBuilder(String name) {
        info = Configs.create();
        set(Meta.NAME, name);
    }

    // The passed config is used directly rather than copied, so every setter on this builder
    // writes into the caller's config.
    public PtyBuilder(Config info) {
        this.info = info;
    }

    /**
     * Create a property-builder
     */
    public PtyBuilder() {
        this.info = Configs.create();
    }

    public String getName() {
        return info.get(Meta.NAME);
    }

    // A null value removes the key instead of storing null, so for example def(null) clears a
    // previously set default.
    private PtyBuilder set(AbstractProperty meta, String value) {
        if (value != null)
            info.set(meta, value);
        else
            info.remove(meta);
        return this;
    }

    /**
     * Set the property to string type
     */
    public StringPty str() {
        // The type methods only supply a metavar when none is present, so a value given earlier
        // through meta() is kept.
        setDefaultMetavar("STR");
        return new StringPty(info);
    }

    /**
     * Set the property to password type
     */
    public PasswordPty passwd() {
        setDefaultMetavar("PASSWORD");
        return new PasswordPty(info);
    }

    /**
     * Set the property to text type
     */
    public TextPty text() {
        setDefaultMetavar("TEXT");
        return new TextPty(info);
    }

    /**
     * Set the property to int type
     */
    public IntPty num() {
        setDefaultMetavar("INT");
        return new IntPty(info);
    }

    /**
     * Set the property to double type
     */
    public DoublePty dbl() {
        setDefaultMetavar("DOUBLE");
        return new DoublePty(info);
    }

    /**
     * Set property to long type
     *
     * @return long type builder
     */
    public LongPty lng() {
        setDefaultMetavar("LONG");
        return new LongPty(info);
    }

    /**
     * Mark that the property should be shown as custom value even if options are set.
     *
     * @return an instance of builder itself
     */
    public PtyBuilder allowCustom() {
        // Unlike the setters below, this flag has no way to be cleared again through the builder.
        Meta.ALLOW_CUSTOM.set(info, "true");
        return this;
    }

    /**
     * Allow entering an empty value for {@code String} property.
     *
     * @return builder
     */
    public PtyBuilder allowEmpty() {
        Meta.ALLOW_EMPTY.set(info, "true");
        return this;
    }

    /**
     * Set property type to timestamp
     *
     * @return timestamp property builder
     */
    public TimestampPty ts() {
        // The timestamp, date, time and char builders also record TYPE, so getType() reports them
        // afterwards. The other type methods leave TYPE as it was.
        Meta.TYPE.set(info, PtyType.TIMESTAMP);
        setDefaultMetavar("TIMESTAMP");
        return new TimestampPty(info);
    }

    /**
     * Set propery type to date
     *
     * @return date property builder
     */
    public DatePty date() {
        Meta.TYPE.set(info, PtyType.DATE);
        setDefaultMetavar("DATE");
        return new DatePty(info);
    }

    /**
     * Set property type to time
     *
     * @return time property builder
     */
    public TimePty time() {
        Meta.TYPE.set(info, PtyType.TIME);
        setDefaultMetavar("TIME");
        return new TimePty(info);
    }

    /**
     * Set property type to char
     *
     * @return char property builder
     */
    public CharPty chr() {
        Meta.TYPE.set(info, PtyType.CHAR);
        setDefaultMetavar("CHAR");
        return new CharPty(info);
    }

    /**
     * Specify default value for property
     *
     * @param deflt default property value
     * @return this builder
     */
    public PtyBuilder def(Object deflt) {
        // The default is stored in its toString() form; an Integer 5 becomes "5".
        return set(Meta.DEFAULT_VALUE, deflt == null ? null : deflt.toString());
    }

    /**
     * Specify category to which this property belongs
     */
    public PtyBuilder cat(String category) {
        return set(Meta.CATEGORY, category);
    }

    /**
     * Add property to a given counter
     */
    public PtyBuilder counter(String counter) {
        return set(Meta.COUNTER, counter);
    }

    /**
     * Define property label
     */
    public PtyBuilder label(String label) {
        return set(Meta.LABEL, label);
    }

    public PtyBuilder enumClass(String enumClassName) {
        return set(Meta.ENUM_CLASS, enumClassName);
    }

    public PtyBuilder decimal(String decimals) {
        return set(Meta.DECIMALS, decimals);
    }

    /**
     * Metavar value is a short hint about property format
     */
    public PtyBuilder meta(String metavar) {
        return set(Meta.METAVAR, metavar);
    }

    /**
     * Add options to the property. Typically used when the list of
     * possible property values is small, fixed and known upfront.
     */
    public PtyBuilder addOption(PropertyOption opt) {
        // Each call appends another "options" child node. Repeated values are not merged, so
        // adding the same option twice lists it twice.
        info.addNode("options",
                Configs.create(
                        "value", opt.getValue(),
                        "label", opt.getLabel(),
                        "description", opt.getDescription()
                ));
        return this;
    }

    /**
     * Set the property to the path type, specifically a directory
     */
    public FilePty dir() {
        setDefaultMetavar("DIR");
        return new FilePty(info);
    }

    /**
     * Set the property to the path type, specifically a file
     */
    public FilePty file() {
        setDefaultMetavar("FILE");
        return new FilePty(info);
    }

    /**
     * Set the property to size type
     */
    public SizePty size() {
        setDefaultMetavar("SIZE");
        return new SizePty(info);
    }

    /**
     * Set property type to duration
     *
     * @return duration property builder
     */
    public DurationPty dur() {
        setDefaultMetavar("DURATION");
        return new DurationPty(info);
    }

    private void setDefaultMetavar(String metavar) {
        // First metavar wins: meta("PORT").num() keeps "PORT", while num() followed by
        // meta("PORT") overwrites "INT".
        if (!info.isSet(Meta.METAVAR))
            info.set(Meta.METAVAR, metavar);
    }

    /**
     * Mark the property as mandatory
     *
     * @return this builder
     */
    public PtyBuilder reqd() {
        return set(Meta.REQUIRED, "true");
    }

    public PtyBuilder disable() {
        return set(Meta.DISABLED, "true");
    }

    public PtyBuilder enable() {
        return set(Meta.DISABLED, "false");
    }

    /**
     * Hide this property from application UI
     */
    public PtyBuilder hide() {
        return set(Meta.HIDDEN, "true");
    }

    public PtyBuilder deprecated() {
        return set(Meta.DEPRECATED, "true");
    }

    public PtyBuilder setPrivate() {
        return set(Meta.PRIVATE, "true");
    }

    /**
     * Set alias for this property name
     */
    public PtyBuilder alias(String aliases) {
        return set(Meta.ALIASES, aliases);
    }

    /**
     * Set the documentation string, or append to the existing one.
     */
    public PtyBuilder doc(String desc) {
        // New text is appended with no separator, so doc("a") followed by doc("b") stores "ab". A
        // null desc leaves existing text unchanged.
        String d = info.get(Meta.DOC);
        if (d == null) {
            d = desc;
        } else if (desc != null)
            d += desc;
        info.set(Meta.DOC, d);
        return this;
    }

    /**
     * Set the property to boolean type
     */
    public BoolPty bool() {
        setDefaultMetavar("BOOLEAN");
        return new BoolPty(info);
    }

    /**
     * Set property type to list
     *
     * @return list property builder
     */
    public ListPty list() {
        setDefaultMetavar("LIST");
        return new ListPty(info);
    }

    /**
     * Set property type to timezone, for instance 'America/New_York'
     *
     * @return timezone property builder
     */
    public TimeZonePty tz() {
        setDefaultMetavar("TIMEZONE");
        return new TimeZonePty(info);
    }

    /**
     * Set property type to enum, supplying class name config
     *
     * @param enumClassName enum class name
     */
    public EnumPty from(String enumClassName) throws ClassNotFoundException {
        // The class is only loaded by name here; the cast is unchecked.
        Class<Enum> cls = (Class<Enum>) Class.forName(enumClassName);
        return from(cls);
    }

    /**
     * Specify enum class for this property.
     *
     * @param cls enum class
     * @return enum property builder
     */
    public <E extends Enum<E>> EnumPty<E> from(Class<E> cls) {
        return new EnumPty<E>(cls, info);
    }

    /**
     * Set type of the property
     *
     * @param type property data type
     */
    public PtyBuilder type(PtyType type) {
        set(Meta.TYPE, type.toString());
        return this;
    }

    /**
     * Set type of the property
     *
     * @param type property data type string value
     */
    public PtyBuilder type(String type) {
        set(Meta.TYPE, type);
        return this;
    }

    public PtyBuilder enif(String enif) {
        set(Meta.ENABLED_IF, enif);
        return this;
    }

    /**
     * Retrieve property from builder, using all parameters set.
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public Property get() {
        PtyType type = getType();
        // Some types share a builder: COLOR uses the string builder, PATH the file builder, and
        // INT_LIST the list builder.
        switch (Python.or(type, PtyType.STRING)) {
            case BOOL:
                return bool();
            case FILE:
            case PATH:
                return file();
            case TEXT:
                return text();
            case LIST:
            case INT_LIST:
                return list();
            case COLOR:
            case STRING:
                return str();
            case INT:
                return num();
            case DOUBLE:
                return dbl();
            case LONG:
                return lng();
            case TIMESTAMP:
                return ts();
            case TIME:
                return time();
            case DATE:
                return date();
            case SIZE:
                return size();
            case DURATION:
                return dur();
            case PASSWORD:
                return passwd();
            case TIMEZONE:
                return tz();
            case CHAR:
                return chr();
            case ENUM:
                // If the enum class cannot be loaded, the property is still built as an enum from
                // the class name string.
                try {
                    return from(info.get(Meta.ENUM_CLASS));
                } catch (ClassNotFoundException e) {
                    return new EnumPty(info.get(Meta.ENUM_CLASS), info);
                }
            default:
        }
        // Every current PtyType constant has a case above, so this is reached only by constants
        // added later; those fall back to a string property.
        log.warn("Unsupported type: " + type);
        return str();
    }

    /**
     * Get current property type
     */
    public PtyType getType() {
        // An unset TYPE reads as STRING, the same default that get() uses.
        PtyType type = Meta.TYPE.get(info);
        if (type == null)
            return PtyType.STRING;
        return type;
    }

    public void setName(String name) {
        Meta.NAME.set(info, name);
    }

    /**
     * Read property settings from a <code>Config</code> instance
     */
    public void readConfig(Config cfg) {
        cfg.dumpInto(info);
    }

    /**
     * Return property settings as a Config instance
     */
    public Config asConfig() {
        // This returns the live config, not a copy, so changes made to it show up in this builder.
        return info;
    }

    /**
     * Convert current builder state to string->string map.
     */
    public Map<String, String> toMap() {
        return info.toStringMap();
    }

    /**
     * Add option where value and label are the same
     */
    public void addOption(String value) {
        addOption(new OptionImpl(value, value));
    }

    /**
     * Merge property specifications into a single builder. Property attributes specified later will override
     * the existing attribute values.
     *
     * @param builders property builders
     * @return a new property builder
     */
    public static PtyBuilder merge(PtyBuilder... builders) {
        // Builders are imported in argument order and null entries are skipped. With no arguments
        // the result is an empty, unnamed builder.
        PtyBuilder res = new PtyBuilder();
        for (PtyBuilder b : builders) {
            if (b != null)
                res.importBuilder(b);
        }
        return res;
    }

    private void importBuilder(PtyBuilder b) {
        // This copies b's settings into this builder's config; b itself is left as it was.
        b.info.dumpInto(info);
    }

    /**
     * Write builder xml representation with the given node name
     */
    public String toXML(String name) {
        return info.toXML(name);
    }


}
