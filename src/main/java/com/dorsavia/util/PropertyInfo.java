package com.dorsavia.util;

import com.dorsavia.Warning;
import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.logging.Logging;
import com.dorsavia.xml.ToXML;
import com.dorsavia.xml.XMLWriter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Provides property meta information (name, default value, choices, ...).
 */
public class PropertyInfo implements Cloneable, Comparable<PropertyInfo>, ToXML {
    /**
     * A letter first, then letters, digits, '.', '_', '-' or ':'. "db.pool-size" passes and "2nd"
     * fails.
     */
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z][A-Za-z0-9._\\-:]*");

    /**
     * PropertyInfoBuilder
     */
    public final static PropertyInfoBuilder PIB = new PropertyInfoBuilder();

    /**
     * Property name
     */
    public final String name;

    private PropertyType type;

    /**
     * Property description
     */
    @Deprecated
    public String description;

    /**
     * Required property
     */
    @Deprecated
    public boolean required;

    private String[] choices;

    private String defaultValue;

    /**
     * Property whose presence makes this one required
     */
    protected PropertyInfo requiredWith;

    /**
     * Property whose absence makes this one required
     */
    protected PropertyInfo requiredWithout;

    // Property aliases
    private HashSet<String> aliases;

    private boolean deprecated;

    // Property category
    private String category;

    /**
     * -1 means no limit; checkMaxLength skips the check then.
     */
    private int maxLength = -1;

    private boolean isPrivate;

    private boolean isSuffixable;

    /**
     * Name of the system property the default was taken from, or null.
     */
    private String sysdef;

    private boolean indicativeChoices;

    private String enabledIf;

    private Function<String, PropertyInfo> propertyAccessor;

    /**
     * choices come through getChoices, so the copy owns its own array, and the alias set is copied
     * as well. requiredWith, requiredWithout and the accessor are shared.
     */
    protected PropertyInfo(final PropertyInfo pi) {
        this(pi.name, pi.getType(), pi.isRequired(), pi.getDescription(), pi.getChoices(), pi.getDefaultValue());
        isPrivate = pi.isPrivate;
        isSuffixable = pi.isSuffixable;
        requiredWith = pi.requiredWith;
        requiredWithout = pi.requiredWithout;
        aliases = pi.aliases != null ? new HashSet<>(pi.aliases) : null;
        deprecated = pi.deprecated;
        category = pi.category;
        maxLength = pi.maxLength;
        enabledIf = pi.enabledIf;
        propertyAccessor = pi.propertyAccessor;
        sysdef = pi.sysdef;
        indicativeChoices = pi.indicativeChoices;
    }

    public PropertyInfo(final String name, final PropertyType type, final boolean required, final String description, final String[] choices, final String defaultValue) {
        this.name = name;
        this.type = type;
        this.required = required;
        this.description = description;
        this.choices = choices;
        this.defaultValue = defaultValue;
        checkPropertyName(name);
    }

    private void checkPropertyName(String name) {
        // A null name is not checked. A failing name is only logged, and construction goes on.
        if (name != null && !VALID_NAME.matcher(name).matches()) {
            Logging.get(PropertyInfo.class).warn("Invalid property name: [" + name + "]", new Warning("Invalid property name"));
        }
    }

    public PropertyInfo(String name, boolean required, String description, String[] choices, String defaultValue) {
        this(name, PropertyType.UNKNOWN, required, description, choices, defaultValue);
    }

    public PropertyInfo(String name, boolean required, String description, String[] choices) {
        this(name, PropertyType.UNKNOWN, required, description, choices, null);
    }

    public PropertyInfo(String name, String description) {
        this(name, PropertyType.UNKNOWN, false, description, null, null);
    }

    public PropertyInfo(String name, String description, String defaultValue) {
        this(name, PropertyType.UNKNOWN, false, description, null, defaultValue);
    }

    public PropertyInfo(String name) {
        this(name, PropertyType.UNKNOWN, false, "", null, null);
    }

    /**
     * Prefers the holder's own definition of the same name, so its default, aliases and
     * constraints apply. Falls back to this one when the holder is not a HasPropertyInfo or has no
     * such definition.
     */
    private PropertyInfo convert(final HasProperties info) {
        if (info instanceof HasPropertyInfo) {
            PropertyInfo res = ((HasPropertyInfo) info).getPropertyInfo(this.name);

            if (res != null)
                return res;
        }

        return this;
    }

    /**
     * Hashes the name only. equals compares the name among all other fields, so equal objects
     * always hash alike.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PropertyInfo && equals((PropertyInfo) obj);
    }

    public boolean equals(final PropertyInfo pi) {
        // The accessor is compared by reference; requiredWith and requiredWithout are compared
        // through their own equals.
        return Objects.equals(name, pi.name) && type == pi.type && isPrivate == pi.isPrivate && isSuffixable == pi.isSuffixable && maxLength == pi.maxLength && Objects.equals(sysdef, pi.sysdef)
                && Objects.equals(description, pi.description)
                && required == pi.required
                && propertyAccessor == pi.propertyAccessor
                && Arrays.equals(choices, pi.choices)
                && Objects.equals(defaultValue, pi.defaultValue)
                && Objects.equals(enabledIf, pi.enabledIf)
                && Objects.equals(requiredWith, pi.requiredWith)
                && Objects.equals(requiredWithout, pi.requiredWithout)
                && Objects.equals(aliases, pi.aliases)
                && deprecated == pi.deprecated
                && Objects.equals(category, pi.category) && indicativeChoices == pi.indicativeChoices;
    }

    /**
     * @param defaultValue the default value of the new object
     * @return a property with the same name but new default value
     */
    public PropertyInfo copy(String defaultValue) {
        // Built through the six-argument constructor, so aliases, category, maxLength, enabledIf,
        // accessor, sysdef and the private, suffixable, deprecated and indicative flags are not
        // carried over. The clone-based builders keep them.
        return new PropertyInfo(name, type, required, description, choices, defaultValue);
    }

    /**
     * Return a property with the specified suffixed name and same definition. The separator is hard-coded to '.'.
     *
     * @param suffix the suffix to concatenate to get the property name.
     * @return a new PropertyInfo with the suffixed property name
     */
    public PropertyInfo suffix(String suffix) {
        return suffix(suffix, ".");
    }

    /**
     * Return a property with the specified suffixed name and same definition
     *
     * @param suffix    the suffix to concatenate to get the property name.
     * @param separator the separator between name and suffix
     * @return a new PropertyInfo with the suffixed property name
     */
    public PropertyInfo suffix(String suffix, String separator) {
        return new PropertyInfo(name + separator + suffix, type, required, description, choices, defaultValue);
    }

    /**
     * @param defaultValue the default value of the new object
     * @param required     flag to mark if the property must be required in the new object
     * @return a property with the same name but new default value
     */
    public PropertyInfo copy(String defaultValue, boolean required) {
        return new PropertyInfo(name, type, required, description, choices, defaultValue);
    }

    /**
     * @param required flag to mark if the property must be required in the new object
     * @return a property with the same name but new required flag
     */
    public PropertyInfo copy(boolean required) {
        return new PropertyInfo(name, type, required, description, choices, defaultValue);
    }

    /**
     * @param namespace the namespace parts, joined with '.' and prefixed to the name
     * @return a property with the prefixed name and same definition
     */
    public PropertyInfo namespace(final String... namespace) {
        // namespace("app", "db") on "port" gives "app.db.port". Like copy, this goes through the
        // constructor and drops the other attributes.
        String prefix = StringUtils.join(".", namespace) + '.';
        return new PropertyInfo(prefix + name, type, required, description, choices, defaultValue);
    }

    /**
     * @param deflt properties in which the value to use as default is looked up
     * @return a copy using the found value as default, or this if the property is not set in {@code deflt}
     */
    public PropertyInfo setDefault(Properties deflt) {
        // isSet also looks at aliases, so the value taken may come from an alias. getString
        // applies maxLength, so an over-long value throws here.
        if (isSet(deflt))
            return new PropertyInfo(name, type, required, description, choices, getString(deflt));
        else
            return this;
    }

    /**
     * Returns a new PropertyInfo where the default value is set with the process
     * property of same name
     *
     * @return the new PropertyInfo
     */
    public PropertyInfo sysdef() {
        // When the system property is not set, setDefault returns this instance, so the sysdef
        // marker is written on this object and not on a copy. When it is set, the copy comes from
        // the constructor and loses the attributes listed at copy.
        PropertyInfo res = this.setDefault(System.getProperties());
        res.sysdef = name;
        return res;
    }

    /**
     * Returns a new PropertyInfo where the default value is set with the process
     * property of the given name
     *
     * @return the new PropertyInfo or this if that system property is unset or empty
     */
    public PropertyInfo sysdef(String sysprop) {
        if (sysprop == null)
            return this;

        String ds = System.getProperty(sysprop);

        // An empty value counts as unset. The result comes from copy(ds), so only name, type,
        // required flag, description and choices survive. isSysdef is true afterwards only if
        // sysprop equals this property's name.
        if (ds != null && !ds.isEmpty()) {
            PropertyInfo res = this.copy(ds);
            res.sysdef = sysprop;
            return res;
        } else {
            return this;
        }
    }

    /**
     * Returns true if this property's default comes from the system property of the same name
     *
     * @return true if this property is defined by the process in which it runs
     */
    public boolean isSysdef() {
        return name.equals(sysdef);
    }

    /**
     * Returns the name of the system property used as default
     *
     * @return the name of the system property being this property, or null if any
     */
    public String getSysdef() {
        return sysdef;
    }

    /**
     * Shallow copy. The alias set is duplicated so that addAliases on a clone cannot change the
     * original. The choices array stays shared; builders replace it rather than writing into it,
     * and getChoices hands out a copy. requiredWith, requiredWithout and the accessor stay shared
     * references.
     */
    @Override
    public PropertyInfo clone() {
        try {
            PropertyInfo c = (PropertyInfo) super.clone();

            if (aliases != null) {
                c.aliases = new HashSet<>(aliases);
            }

            return c;
        } catch (CloneNotSupportedException e) {
            // .. can't
            throw new RuntimeException(e);
        }
    }

    /**
     * Builders fall into two groups. type, def, desc, choice, reqd, opt, aka, category, maxLength
     * and the alias builders return a modified clone and leave this unchanged. setPrivate,
     * setSuffixable, setIndicativeChoices, setRequiredWith, setRequiredWithout and enabledIf
     * change this instance and return it.
     */
    public PropertyInfo type(PropertyType type) {
        PropertyInfo res = this.clone();
        res.type = type;
        return res;
    }

    public PropertyInfo def(String defaultValue) {
        PropertyInfo res = this.clone();
        res.defaultValue = defaultValue;
        return res;
    }

    /**
     * Mark this property to be private
     *
     * @param isPrivate private flag
     * @return the instance of this property
     */
    public PropertyInfo setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
        return this;
    }

    /**
     * Mark this property to be suffixable
     *
     * @param isSuffixable suffixable flag
     * @return the instance of this property
     */
    public PropertyInfo setSuffixable(boolean isSuffixable) {
        this.isSuffixable = isSuffixable;
        return this;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public boolean isSuffixable() {
        return isSuffixable;
    }

    public PropertyInfo desc(String description) {
        PropertyInfo res = this.clone();
        res.description = description;
        return res;
    }

    /**
     * Create documentation with a string formatted as it is in
     * String.format function
     *
     * @param fmt  the description format as for String.format
     * @param objs the values to substitute to format codes
     * @return the new PropertyInfo
     */
    public PropertyInfo desc(String fmt, Object... objs) {
        return desc(String.format(fmt, objs));
    }

    public PropertyInfo choice(String... choices) {
        PropertyInfo res = this.clone();
        res.choices = choices;
        return res;
    }

    public PropertyInfo addChoice(String choice) {
        PropertyInfo res = this.clone();
        // A null choices array is treated as empty. A new array is built, so the original's
        // choices stay untouched.
        res.choices = ArrayUtils.addAll(Python.or(res.choices, Empty.STRING_ARRAY), new String[]{choice});
        return res;
    }

    public <T extends Enum<T>> PropertyInfo choices(final Class<T> enumClass) {
        return choice(EnumUtils.getEnumItemNames(enumClass));
    }

    public PropertyInfo reqd() {
        PropertyInfo res = this.clone();
        res.required = true;
        return res;
    }

    @Deprecated
    public PropertyInfo reqdWith(PropertyInfo requiredWith) {
        PropertyInfo res = this.clone();
        res.requiredWith = requiredWith;
        return res;
    }

    @Deprecated
    public PropertyInfo reqdWithout(PropertyInfo requiredWithout) {
        PropertyInfo res = this.clone();
        res.requiredWithout = requiredWithout;
        return res;
    }

    public PropertyInfo opt() {
        PropertyInfo res = this.clone();
        res.required = false;
        return res;
    }

    public PropertyInfo aka(final String alias) {
        // Rejects an alias equal to the name. Replaces any existing aliases with this single one
        // rather than adding to them.
        if(Check.notNull(alias).equals(name))
            throw new IllegalArgumentException("Specified alias is equal to property name: "+alias);

        PropertyInfo res = this.clone();
        return res.alias(alias);
    }

    public PropertyInfo deprecated() {
        PropertyInfo res = this.clone();
        res.deprecated = true;
        return res;
    }

    public PropertyInfo category(String category) {
        PropertyInfo res = this.clone();
        res.category = category;
        return res;
    }

    public String getCategory() {
        return category;
    }

    public PropertyInfo maxLength(int maxLength) {
        PropertyInfo res = this.clone();
        res.maxLength = maxLength;
        return res;
    }

    public int getMaxLength() {
        return maxLength;
    }

    private String checkMaxLength(String val) {
        // -1 means unlimited. For PASSWORD properties the value itself is left out of the message.
        if (maxLength != -1 && val.length() > maxLength) {
            if (type == PropertyType.PASSWORD)
                throw new IllegalArgumentException("Value too long for property '" + name + "' (length: " + val.length() + " > " + maxLength + ")");
            else
                throw new IllegalArgumentException("Value too long for property '" + name + "': '" + val + "' (length: " + val.length() + " > " + maxLength + ")");
        }

        return val;
    }

    /**
     * Returns a copy having the given alias as its only alias
     *
     * @param alias Alias
     * @return the new PropertyInfo
     */
    public PropertyInfo alias(String alias) {
        return aliases(alias);
    }

    public PropertyInfo aliases(String... alias) {
        PropertyInfo res = this.clone();
        // With no arguments the aliases are cleared to null.
        res.aliases = alias.length > 0 ? new HashSet<>(Arrays.asList(alias)) : null;
        return res;
    }

    public PropertyInfo addAliases(String... alias) {
        PropertyInfo res = this.clone();

        // The clone already holds its own alias set, so adding to it leaves this instance
        // unchanged.
        if (res.aliases == null) {
            res.aliases = new HashSet<>(Arrays.asList(alias));
        } else {
            res.aliases.addAll(Arrays.asList(alias));
        }

        return res;
    }

    @Deprecated
    public PropertyInfo setRequiredWith(PropertyInfo pty) {
        this.requiredWith = pty;
        return this;
    }

    @Deprecated
    public PropertyInfo getRequiredWith() {
        return this.requiredWith;
    }

    @Deprecated
    public PropertyInfo setRequiredWithout(PropertyInfo pty) {
        this.requiredWithout = pty;
        return this;
    }

    @Deprecated
    public PropertyInfo getRequiredWithout() {
        return this.requiredWithout;
    }

    public PropertyInfo setIndicativeChoices(boolean indicativeChoices) {
        this.indicativeChoices = indicativeChoices;
        return this;
    }


    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public PropertyType getType() {
        return type;
    }

    public String getSignature() {
        return name + '(' + type + ')';
    }

    public String getDescription() {
        return description;
    }

    public boolean isRequired() {
        return required;
    }

    /**
     * @param info the source object in which we search
     * @return true if the property is required given the other values in {@code info}
     */
    public boolean isRequired(Properties info) {
        return isRequired((Map<?, ?>) info);
    }

    /**
     * @param info the source object in which we search
     * @return true if the property is required given the other values in {@code info}
     */
    public boolean isRequired(Map<?, ?> info) {
        // Precedence: an enabledIf condition wins, then requiredWith, then requiredWithout. Only
        // the enabledIf branch looks at the required flag. requiredWith and requiredWithout decide
        // on their own, so such a property can be optional even when marked required.
        if (enabledIf != null) {
            return required && isEnabled(info);
        } else if (requiredWith != null) {
            return requiredWith.isSet(info);
        } else if (requiredWithout != null) {
            return !requiredWithout.isSet(info);
        }

        return required;
    }

    /**
     * Evaluates enabledIf in one of three forms. "other" is enabled when other has a value that is
     * not exactly "false"; "!other" when it has no value or exactly "false"; "other=a|b" when its
     * value equals one of the alternatives, "!other=a|b" when it equals none. For example
     * "mode=fast|slow" holds for "fast" or "slow" but not for "FAST". A null or empty condition
     * always enables.
     */
    private boolean isEnabled(Map<?, ?> info) {
        String enabledIf = this.enabledIf;

        if (enabledIf == null || enabledIf.isEmpty())
            return true;

        boolean negate = enabledIf.charAt(0) == '!';

        if (negate)
            enabledIf = enabledIf.substring(1);

        int pos = enabledIf.indexOf('=');

        if (pos == -1) {
            // With an accessor, the other property is read through its own get, so its aliases and
            // default apply, and a required, unset other throws. Without an accessor the raw key
            // is read and no aliases are consulted.
            PropertyInfo other = propertyAccessor != null ? propertyAccessor.apply(enabledIf) : null;
            String value = other != null ? other.get(info) : (String) info.get(enabledIf);

            if (negate)
                return value == null || "false".equals(value);
            else
                return value != null && !"false".equals(value);
        } else {
            String otherPty = enabledIf.substring(0, pos).trim();
            PropertyInfo other = propertyAccessor != null ? propertyAccessor.apply(otherPty) : null;
            String value = other != null ? other.get(info) : (String) info.get(otherPty);

            String[] expectingOneOf = enabledIf.substring(pos + 1).trim().split("\\|");

            return Arrays.asList(expectingOneOf).contains(value) != negate;
        }
    }

    /**
     * Returns a copy, so callers cannot alter the stored choices.
     */
    public String[] getChoices() {
        if (choices != null)
            return choices.clone();

        return null;
    }

    /**
     * The info argument is not consulted; the default is fixed.
     */
    public String getDefaultValue(Properties info) {
        return defaultValue;
    }

    public String getDefaultValue(Map<?, ?> info) {
        return defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    @Deprecated
    public String getAlias() {
        // With several aliases, the one returned depends on HashSet iteration order.
        return aliases != null && !aliases.isEmpty() ? aliases.iterator().next() : null;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public boolean isIndicativeChoices() {
        return indicativeChoices;
    }

    /**
     * Add a value for this property
     * If the property is already there, replace it
     *
     * @param info  the buffer in which the property must be edited
     * @param value the property value
     */
    public void setProperty(final Properties info, final String value) {
        setProperty(info, value, true);
    }

    /**
     * Add a value for this property
     * If the property is already there, it is only replaced when {@code override} is set
     *
     * @param info     the buffer in which the property must be edited
     * @param value    the property value
     * @param override forces the new value
     */
    public void setProperty(final Properties info, final String value, boolean override) {
        // Properties rejects null values, so a null value deletes the entry and its aliases
        // instead. Without override, a value present only under an alias also counts as set and
        // blocks the write.
        if (override || !isSet(info)) {
            if (value != null) // To avoid hashtable exceptions
                info.setProperty(name, value);
            else
                delete(info);
        }
    }

    /**
     * Add the string form of a value for this property, or delete it if the value is null
     * If the property is already there, replace it
     *
     * @param info  the buffer in which the property must be edited
     * @param value the property value
     */
    public void setProperty(final Properties info, final Object value) {
        setProperty(info, value == null ? null : value.toString());
    }

    public void setProperty(HasProperties info, Object value) {
        setProperty(info.getProperties(), value);
    }

    public void set(HasProperties obj, Object value) {
        set(obj, value, true);
    }

    public void set(final HasProperties obj, final Object value, boolean override) {
        set(obj.getProperties(), value, override);
    }

    /**
     * Unlike setProperty(Properties, Object), this stores the object itself rather than its string
     * form.
     */
    public void set(final Properties info, final Object value) {
        set(info, value, true);
    }

    public void set(final Map<Object, Object> info, final Object value, boolean override) {
        // A HashMap accepts null, so there the name is mapped explicitly to null. Any other map,
        // Properties included, has the entry and its aliases removed. The value is stored as
        // given, not converted to a string.
        if (override || !isSet(info))
            if (value != null || info instanceof HashMap)
                info.put(name, value);
            else
                delete(info);
    }

    public void setProperty(Object value) {
        setProperty(System.getProperties(), value);
    }

    public void delete(HasProperties info) {
        delete(info.getProperties());
    }

    /**
     * Aliases are removed too, so a leftover alias value cannot answer the next read.
     */
    public void delete(Map<?, ?> info) {
        info.remove(name);
        if (aliases != null)
            for (String alias : aliases)
                info.remove(alias);
    }

    public void copyProperty(Map<?, ?> src, Map<Object, Object> dest) {
        copyProperty(src, dest, true);
    }

    /**
     * Reads only the exact name, ignoring aliases and defaults. With remove set, an absent source
     * value clears dest.
     */
    public void copyProperty(Map<?, ?> src, Map<Object, Object> dest, boolean remove) {
        Object val = src.get(name);

        if (val != null)
            dest.put(name, val);
        else if (remove)
            dest.remove(name);
    }

    /**
     * Copies the property from a map to another
     *
     * @param from The object to copy from
     * @param to   The object to copy to
     * @return the copied value, or null if none
     */
    public Object copyInto(Map<?, ?> from, Map<?, ?> to) {
        // Unlike copyProperty, this reads through get, so aliases and the default apply, and a
        // required, unset property throws. The result is stored under the name only; aliases in to
        // are left as they are.
        Object obj = get(from);

        if (obj != null)
            ((Map<Object, Object>) to).put(name, obj);
        else
            to.remove(name);

        return obj;
    }

    public IllegalArgumentException formatError(Map<?, ?> info) {
        Object obj = get(info);
        return new IllegalArgumentException(String.format("Invalid value [%s] for property [%s]. " + "Documentation: %s", obj, name, description));
    }

    public IllegalArgumentException formatError(HasProperties info) {
        return formatError(info.getProperties());
    }

    public boolean isSet(HasProperties info) {
        return isSet(info.getProperties());
    }

    /**
     * Here an alias counts once its key is present; Properties holds no null values, so no null
     * check is needed.
     */
    public boolean isSet(Properties prop) {
        if (prop.containsKey(name))
            return true;

        if (aliases != null)
            for (String alias : aliases)
                if (prop.containsKey(alias))
                    return true;

        return false;
    }

    /**
     * Differs from the Properties version. The name counts as set as soon as the key exists, even
     * when mapped to null, while an alias counts only with a non-null value. A name stored as null
     * by set therefore reports as set.
     */
    public boolean isSet(Map<?, ?> prop) {
        if (prop.containsKey(name))
            return true;

        if (aliases != null)
            for (String alias : aliases)
                if (prop.get(alias) != null)
                    return true;

        return false;
    }

    public boolean isSet(IXSReadContext ctx) {
        if (ctx.hasAttribute(name))
            return true;

        if (aliases != null) {
            for (String alias : aliases) {
                if (ctx.hasAttribute(alias))
                    return true;
            }
        }

        return false;
    }

    /**
     * Lookup order is the name, then each alias in the alias set's iteration order, which is
     * unspecified when several aliases are present. With nothing found, a conditionally required
     * property throws and lists the choices when there are any. Otherwise the default is returned,
     * which may be null. The cast is unchecked, so a wrong T surfaces as a ClassCastException at
     * the caller.
     */
    public <T> T get(Map<?, ?> info) {
        T val = (T) info.get(name);

        if (val == null && aliases != null) {
            for (String alias : aliases) {
                val = (T) info.get(alias);
                if (val != null)
                    break;
            }
        }

        if (val != null)
            return val;

        if (isRequired(info)) {
            String msg = "Required property '" + name + "' not set";

            if (choices != null)
                msg += ". Possible choices are " + Arrays.asList(choices);

            throw new IllegalArgumentException(msg);
        } else {
            return (T) getDefaultValue(info);
        }
    }

    public <T> T getObj(final HasProperties obj) {
        return get(obj.getProperties());
    }

    public <T> T getObj(final HasProperties obj, final Class<T> clz) {
        return clz.cast(get(obj.getProperties()));
    }

    public <T> T getObj(final Properties info, final Class<T> clz) {
        return clz.cast(get(info));
    }

    public <T> T getObj(final Map<?, ?> map, final Class<T> clz) {
        return clz.cast(get(map));
    }

    public String getValue(Properties info) {
        return getString((Map<?, ?>) info);
    }

    public String get(HasProperties info) {
        return getString(info);
    }

    /**
     * Unlike the map lookup, this checks only the plain required flag and ignores enabledIf,
     * requiredWith and requiredWithout. The default is returned without the maxLength check.
     */
    public String getString(IXSReadContext c) {
        String val = c.getAttribute(name, null);

        if (val == null && aliases != null) {
            Iterator<String> it = aliases.iterator();

            while (val == null && it.hasNext()) {
                val = c.getAttribute(it.next(), null);
            }
        }

        if (val != null)
            return checkMaxLength(val);

        if (isRequired()) {
            String msg = "Required attribute '" + name + "' not set in <" + c.getName() + ">";

            if (choices != null)
                msg += ". Possible choices are " + Arrays.asList(choices);

            throw new IllegalArgumentException(msg);
        } else {
            return defaultValue;
        }
    }

    /**
     * Here the default also passes the maxLength check, since get has already substituted it.
     */
    public String getString(Map<?, ?> info) {
        Object val = get(info);

        if (val == null)
            return null;

        return checkMaxLength(val.toString());
    }

    public String getString(Properties info) {
        return getValue(info);
    }

    public String getString(HasProperties info) {
        return convert(info).getString(info.getProperties());
    }

    public String getString() {
        return getString(System.getProperties());
    }

    /**
     * Precedence: a value in info, under the name or an alias, wins; then the environment
     * variable; then getString with its default or required error. An environment value skips the
     * maxLength check.
     */
    public String getEnv(Properties info, String varName) {
        String var = System.getenv(varName);

        if (!isSet(info) && var != null)
            return var; // var is here by default
        else
            return getString(info); // Can be from info or default exception

    }

    /**
     * Only a case-insensitive "true" gives true. An unset value with no default turns into "null"
     * through String.valueOf and gives false. A Boolean object works through its string form.
     */
    public boolean getBoolean(Map<?, ?> info) {
        Object data = get(info);
        return "true".equalsIgnoreCase(String.valueOf(data));
    }

    public boolean getBoolean(IXSReadContext ctx) {
        return "true".equalsIgnoreCase(getString(ctx));
    }

    public boolean getBoolean(Properties info) {
        return "true".equalsIgnoreCase(getValue(info));
    }

    public boolean getBoolean(HasProperties info) {
        return convert(info).getBoolean(info.getProperties());
    }

    public boolean getBoolean() {
        return getBoolean(System.getProperties());
    }

    @Deprecated
    public int getIntValue(Properties info) {
        return getInt(info);
    }

    /**
     * -1 is returned when there is neither value nor default, so a stored -1 cannot be told apart
     * from absence. Number values are narrowed with intValue, e.g. 3.9 gives 3.
     */
    public int getInt(Map<?, ?> info) {
        Object val = get(info);

        if (val == null)
            return -1;

        if (val instanceof Number)
            return ((Number) val).intValue();

        return ParseUtils.parseInt(val.toString());
    }

    public int getInt(Properties info) {
        String val = getValue(info);

        if (val == null)
            return -1;

        return ParseUtils.parseInt(val);
    }

    public int getInt(HasProperties info) {
        return convert(info).getInt(info.getProperties());
    }

    public int getInt(IXSReadContext c) {
        String val = getString(c);

        if (val == null)
            return -1;

        return ParseUtils.parseInt(val);
    }

    public int getInt() {
        return getInt(System.getProperties());
    }

    /**
     * Goes through getString, so a Number value is parsed from its string form. A Double 3.0
     * becomes "3.0", which Long.parseLong rejects. -1 again marks absence; getDouble uses NaN
     * instead.
     */
    public long getLong(final Map<?, ?> info) {
        String val = getString(info);

        if (val == null)
            return -1L;

        return Long.parseLong(val);
    }

    public long getLong(IXSReadContext c) {
        String val = getString(c);

        if (val == null)
            return -1L;

        return Long.parseLong(val);
    }

    public long getLong(Properties info) {
        return getLong((Map<?, ?>) info);
    }

    public long getLong(HasProperties info) {
        return convert(info).getLong(info.getProperties());
    }

    public double getDouble(final Map<?, ?> info) {
        String val = getString(info);

        if (val == null)
            return Double.NaN;

        return Double.parseDouble(val);
    }

    public double getDouble(IXSReadContext ctx) {
        String val = getString(ctx);

        if (val == null)
            return Double.NaN;

        return Double.parseDouble(val);
    }

    public double getDouble(Properties info) {
        return getDouble((Map<?, ?>) info);
    }

    public double getDouble(HasProperties info) {
        return convert(info).getDouble(info.getProperties());
    }

    public String[] getSplit(Map<?, ?> info) {
        String val = getString(info);
        return val != null ? ParseUtils.splitParams(val) : null;
    }

    public String[] getSplit(IXSReadContext ctx) {
        String val = getString(ctx);
        return val != null ? ParseUtils.splitParams(val) : null;
    }

    public String[] getSplit(HasProperties info) {
        return convert(info).getSplit(info.getProperties());
    }

    /**
     * Unlike getSplit, an absent value is replaced by an empty string before splitting instead of
     * yielding null. get is used directly, so no maxLength check is made.
     */
    public String[] getList(Map<?, ?> info) {
        return ParseUtils.splitParams(Python.or((String) get(info), ""));
    }

    public String[] getList(HasProperties info) {
        return convert(info).getList(info.getProperties());
    }

    public String[] getList(IXSReadContext c) {
        String val = getString(c);
        return val != null ? ParseUtils.splitParams(val) : Empty.STRING_ARRAY;
    }

    //! getter for int-array
    public int[] getIntList(final Map<?, ?> info) {
        String val = getString(info);

        if (val == null)
            return Empty.INT_ARRAY;

        return ParseUtils.splitIntParams(val);
    }

    public int[] getIntList(final HasProperties info) {
        return convert(info).getIntList(info.getProperties());
    }

    public int[] getIntList(final IXSReadContext c) {
        String val = getString(c);

        if (val == null)
            return Empty.INT_ARRAY;

        return ParseUtils.splitIntParams(val);
    }

    public Date getDate(final Map<?, ?> info) throws ParseException {
        return (Date) Coerce.coerce(getString(info), String.class, Date.class);
    }

    public Date getDate(final IXSReadContext c) throws ParseException {
        return (Date) Coerce.coerce(getString(c), String.class, Date.class);
    }

    public Date getDate(final HasProperties info) throws ParseException {
        return convert(info).getDate(info.getProperties());
    }

    public Date getDate() throws ParseException {
        return getDate(System.getProperties());
    }

    public Date getTime(final Map<?, ?> info) throws ParseException {
        return ParseUtils.parseTime(getString(info));
    }

    public Date getTime(final IXSReadContext c) throws ParseException {
        return ParseUtils.parseTime(getString(c));
    }

    public Date getTime(final HasProperties info) throws ParseException {
        return convert(info).getTime(info.getProperties());
    }

    public Date getTime() throws ParseException {
        return getTime(System.getProperties());
    }

    /**
     * @return the duration parsed from the property value
     */
    public long getDuration(Map<?, ?> info) {
        return ParseUtils.parseDuration(getString(info));
    }

    /**
     * @param helper parses the value
     * @return the duration parsed by {@code helper}
     */
    public long getDuration(Map<?, ?> info, TimeHelper helper) {
        return helper.parse(getString(info));
    }


    /**
     * @return the duration parsed from the attribute value
     */
    public long getDuration(IXSReadContext c) {
        return ParseUtils.parseDuration(getString(c));
    }

    /**
     * @param helper parses the value
     * @return the duration parsed by {@code helper}
     */
    public long getDuration(IXSReadContext c, TimeHelper helper) {
        return helper.parse(getString(c));
    }

    /**
     * @return the duration parsed from the property value
     */
    public long getDuration(Properties info) {
        return ParseUtils.parseDuration(getString(info));
    }

    /**
     * @return the size parsed from the property value
     */
    public long getSize(Properties info) {
        return ParseUtils.parseSize(getString(info));
    }

    /**
     * @param helper parses the value
     * @return the duration parsed by {@code helper}
     */
    public long getDuration(Properties info, TimeHelper helper) {
        return helper.parse(getString(info));
    }

    /**
     * @return the duration parsed from the property value
     */
    public long getDuration(HasProperties info) {
        return convert(info).getDuration(info.getProperties());
    }

    /**
     * @return the size parsed from the property value
     */
    public long getSize(HasProperties info) {
        return convert(info).getSize(info.getProperties());
    }

    /**
     * @return the size parsed from the system property value
     */
    public long getSize() {
        return getSize(System.getProperties());
    }

    /**
     * @return the duration parsed by {@code helper}
     */
    public long getDuration(HasProperties info, TimeHelper helper) {
        return convert(info).getDuration(info.getProperties(), helper);
    }

    /**
     * @return the duration parsed from the system property value
     */
    public long getDuration() {
        return getDuration(System.getProperties());
    }

    /**
     * @param helper parses the value
     * @return the duration of the system property parsed by {@code helper}
     */
    public long getDuration(TimeHelper helper) {
        return getDuration(System.getProperties(), helper);
    }

    /**
     * InetAddress.getByName with null resolves to the loopback address, so an unset property
     * without default does not fail here.
     */
    public InetAddress getInetAddress(HasProperties info) throws UnknownHostException {
        return InetAddress.getByName(get(info));
    }

    public InetAddress getInetAddress(IXSReadContext c) throws UnknownHostException {
        return InetAddress.getByName(getString(c));
    }

    public InetAddress getInetAddress(Map<?, ?> info) throws UnknownHostException {
        return InetAddress.getByName((String) get(info));
    }

    public <T> T getInstance(final Map<?, ?> info) {
        return ReflectUtils.instanciate(getString(info));
    }

    public <T> T getInstance(final HasProperties info) {
        return ReflectUtils.instanciate(getString(info));
    }

    public <T> T getInstance(IXSReadContext c) {
        return ReflectUtils.instanciate(getString(c));
    }

    public <T> T getInstance() {
        return ReflectUtils.instanciate(getString());
    }

    public Class<?> getClazz(final Map<?, ?> info) {
        return ParseUtils.parseType(getString(info));
    }

    public Class<?> getClazz(final HasProperties info) {
        return ParseUtils.parseType(getString(info));
    }

    public Class<?> getClazz(IXSReadContext c) {
        return ParseUtils.parseType(getString(c));
    }

    public Class<?> getClazz() {
        return ParseUtils.parseType(getString());
    }

    public Pattern getPattern(HasProperties info) {
        return convert(info).getPattern(info.getProperties());
    }

    public Pattern getPattern() {
        return getPattern(System.getProperties());
    }

    /**
     * Reads through get, so no maxLength check is made, and a non-string value throws
     * ClassCastException.
     */
    public Pattern getPattern(Map<?, ?> info) {
        String s = (String) get(info);
        return s != null ? Pattern.compile(s) : null;
    }

    public Pattern getPattern(IXSReadContext c) {
        String s = getString(c);
        return s != null ? Pattern.compile(s) : null;
    }

    public File getFile(Map<?, ?> info) {
        String path = getString(info);
        return path == null ? null : new File(path);
    }

    public File getFile() {
        return getFile(System.getProperties());
    }

    public File getFile(HasProperties info) {
        return getFile(info.getProperties());
    }

    public <T extends Enum<T>> T getEnum(final Class<T> cls, HasProperties info) {
        return getEnum(cls, info.getProperties());
    }

    public <T extends Enum<T>> T getEnum(final Class<T> cls) {
        return getEnum(cls, System.getProperties());
    }

    public <T extends Enum<T>> T getEnum(final Class<T> cls, Map<?, ?> info) {
        String s = (String) get(info);
        return getEnum(cls, s);
    }

    public <T extends Enum<T>> T getEnum(final Class<T> cls, IXSReadContext c) {
        String s = getString(c);
        return getEnum(cls, s);
    }

    /**
     * Matching ignores case, e.g. "debug" matches DEBUG. null yields null, and any other unknown
     * name throws, listing the constants.
     */
    private <T extends Enum<T>> T getEnum(final Class<T> enumType, String name) {
        if (name == null)
            return null;

        for (T enumCst : enumType.getEnumConstants()) {
            if (enumCst.name().equalsIgnoreCase(name)) {
                return enumCst;
            }
        }

        throw new IllegalArgumentException(String.format("Invalid value '%s' for property %s, expected one of %s", name, getName(), Arrays.toString(enumType.getEnumConstants())));
    }

    public TimeZone getTimeZone(Map<?, ?> info) {
        String tz = getString(info);

        // Unset, or "DEFAULT" in any case, falls back to the JVM zone. The explicit check is
        // needed because TimeZone.getTimeZone returns GMT for an unknown ID instead of failing.
        if (tz == null || "DEFAULT".equalsIgnoreCase(tz))
            return TimeZone.getDefault();

        if (!TimeZoneChecker.isValidTimezone(tz))
            throw new IllegalArgumentException("'" + tz + "' is not a valid timezone.");

        return TimeZone.getTimeZone(tz);
    }

    public TimeZone getTimeZone() {
        return getTimeZone(System.getProperties());
    }

    public TimeZone getTimeZone(HasProperties info) {
        return getTimeZone(info.getProperties());
    }

    /**
     * An absent value gives the char 0. A Character is returned as is; anything else must have a
     * string form of exactly one character, or a RuntimeException is thrown.
     */
    public char getChar(Map<?, ?> info) {
        Object val = get(info);

        if (val == null)
            return 0;

        if (val instanceof Character)
            return (Character) val;

        return toChar(val);
    }

    private static char toChar(Object val) {
        if (val == null)
            return 0;

        String s = val.toString();
        if (s.length() != 1)
            throw new RuntimeException("Not a char: '" + s + "'");

        return s.charAt(0);
    }

    public char getChar(Properties info) {
        String val = getValue(info);
        return toChar(val);
    }

    public char getChar(HasProperties info) {
        return convert(info).getChar(info.getProperties());
    }

    public int getChar(IXSReadContext c) {
        String val = getString(c);
        return toChar(val);
    }

    public int getChar() {
        return getChar(System.getProperties());
    }

    public Iterable<String> getAliases() {
        return aliases != null ? aliases : Collections.emptyList();
    }

    /**
     * Orders by category, then required before optional, then name. Only these fields are read, so
     * two properties can compare as 0 while equals is false.
     */
    @Override
    public int compareTo(PropertyInfo other) {
        int c = CompareUtils.getStringComparator().compare(getCategory(), other.getCategory());

        if (c != 0)
            return c;

        if (isRequired() && !other.isRequired())
            return -1;

        if (!isRequired() && other.isRequired())
            return 1;

        return CompareUtils.getStringComparator().compare(name, other.getName());
    }

    /**
     * The type written is the guessed one, lowercased. maxLength appears only when positive.
     * sysdef is written as "true" when it names this property, otherwise as the system property
     * name. Options are omitted for boolean types, and a null choice is written as an empty value.
     */
    @Override
    public void write(XMLWriter w, String name) throws IOException {
        w.startElement(name);
        w.addAttribute("name", getName());
        PropertyType type = guessType();
        w.addAttribute("type", type.toString().toLowerCase());

        if (isRequired())
            w.addAttribute("required", "true");

        if (aliases != null && !aliases.isEmpty())
            w.addAttribute("aliases", StringUtils.join(",", aliases));

        if (defaultValue != null) {
            w.addAttribute("defaultValue", defaultValue);
        }

        if (maxLength > 0) {
            w.addAttribute("maxLength", maxLength);
        }

        if (category != null) {
            w.addAttribute("category", category);
        }

        if (isPrivate) {
            w.addAttribute("private", "true");
        }

        if (isSuffixable) {
            w.addAttribute("suffixable", "true");
        }

        if (deprecated) {
            w.addAttribute("deprecated", "true");
        }

        if (isSysdef())
            w.addAttribute("sysdef", "true");
        else if (sysdef != null)
            w.addAttribute("sysdef", sysdef);

        if (choices != null && type != PropertyType.BOOLEAN) {
            for (String c : choices) {
                w.startElement("option");
                w.addAttribute("value", Python.or(c, ""));
                w.endElement();
            }
        }

        if (description != null) {
            w.startElement("description");
            w.addText(description);
            w.endElement();
        }

        w.endElement(name);
    }

    /**
     * An explicit type other than UNKNOWN wins. Otherwise BOOLEAN comes from exactly the two
     * choices "true" and "false" in either order, or from no choices with a default of "true" or
     * "false". Choices {"true","false","auto"} give STRING.
     */
    private PropertyType guessType() {
        if (this.type != null && this.type != PropertyType.UNKNOWN)
            return this.type;

        if (choices != null && choices.length == 2) {
            String join = StringUtils.join(",", choices);

            if (join.equals("true,false") || join.equals("false,true"))
                return PropertyType.BOOLEAN;
        }

        if ((choices == null || choices.length == 0) && ("true".equals(defaultValue) || "false".equals(defaultValue)))
            return PropertyType.BOOLEAN;

        return PropertyType.STRING;
    }

    /**
     * Registers the name and every alias, so the builder accepts any of them as an attribute.
     */
    public static void addValidAttributes(final AbstractBuilder b, PropertyInfo... pis) {
        for (PropertyInfo pi : pis) {
            b.addValidAttributes(pi.getName());
            b.addValidAttributes(Python.list(pi.getAliases().iterator()).toArray(new String[0]));
        }
    }

    /**
     * Changes this instance and returns it, unlike the clone-based builders. The syntax is
     * described at isEnabled.
     */
    public PropertyInfo enabledIf(String condition) {
        this.enabledIf = condition;
        return this;
    }

    /**
     * Lets isEnabled resolve the property named in the condition to its definition.
     */
    void setAccessor(Function<String, PropertyInfo> propertyAccessor) {
        this.propertyAccessor = propertyAccessor;
    }
}
