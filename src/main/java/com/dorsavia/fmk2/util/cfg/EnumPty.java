/*
 * Converts an enum-typed configuration property to and from its stored string. Values are written
 * with the constant's toString() and read back by matching that text, ignoring case, against the
 * enum's constants. The enum class is given either as a Class or as a name that is loaded without
 * initialization. When the name cannot be loaded, reads log a warning and return null. The class
 * name is also written into the property's Config metadata and XML attributes.
 */
package com.dorsavia.fmk2.util.cfg;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.util.Meta;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;

public class EnumPty<E extends Enum<E>> extends AbstractProperty<E> {
	private static final Log log = Logging.get(EnumPty.class);


	private final Class<E> cls;
	private final String enumClassName;

	public EnumPty(Class<E> cls, Config info) {
		super(PtyType.ENUM, info);
		this.cls = cls;
		this.enumClassName = cls.getName();
	}

	// Only the enum class name is known here
	public EnumPty(String cls, Config info) {
		super(PtyType.ENUM, info);
		this.cls = loadEnumClass(cls);
		this.enumClassName = cls;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Enum<T>> Class<T> loadEnumClass(String name) {
		if (name == null) return null;
		try {
			// Passing false for initialize skips static initializers at load time; a LinkageError
			// is handled like a missing class.
			return (Class<T>) Class.forName(name, false, EnumPty.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}


	@Override
	public E get(Config cfg) {
		// A null cfg converts the default string; otherwise cfg must be an AbstractConfig, because
		// the cast is unconditional.
		String val = cfg == null ? defaultValue : ((AbstractConfig)cfg).getAsString( this);
		return toEnum(val);
	}

	public E toEnum(String val) {
		if (val == null) return null;
		// The class-name constructor leaves cls null when the class cannot be loaded: no constant.
		if (cls == null) {
			log.warn("Unknown enum class "+enumClassName+": "+val);
			return null;
		}
		for( Enum<E> e : cls.getEnumConstants()) {
			// Compares toString() rather than name(), ignoring case: a constant whose toString()
			// is RED matches the stored value red, and the first match wins.
			if (e.toString().equalsIgnoreCase(val)) return (E) e;
		}
		log.warn("Unknown "+cls.getSimpleName()+": "+val);
		return null;
	}

	@Override
	public void set(Config cfg, E value) {
		// Stores toString(), which is the same text toEnum matches on, so the value round-trips.
		cfg.set(this, value == null ? null :value.toString());
	}

	@JsonIgnore
	public Class<E> getEnumClass() {
		return cls;
	}
	
	@JsonProperty("enumClass")
	public String getEnumClassName() {
		return enumClassName;
	}


	@Override
	public E fromString(String value) {
		return toEnum(value);
	}

	@Override
	public Config toConfig() {
		Config cfg = super.toConfig();
		Meta.ENUM_CLASS.set(cfg, enumClassName);
		return cfg;
	}

	@Override
	protected void addAttributes(XMLWriter w) throws IOException {
		super.addAttributes(w);
		if(enumClassName != null) w.addAttribute(Meta.ENUM_CLASS.name, enumClassName);
	}


}
