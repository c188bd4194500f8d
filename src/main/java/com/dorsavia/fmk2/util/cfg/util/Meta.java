/*
 * Shared descriptors for the metadata attributes a property definition can carry: name,
 * documentation, type, default value and flag attributes. Interface fields are implicitly public
 * static final, so each descriptor is created once and reused. SchemaParser uses the names of
 * ENUM_CLASS and DECIMALS as XML attribute names.
 */
package com.dorsavia.fmk2.util.cfg.util;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.EnumPty;
import com.dorsavia.fmk2.util.cfg.IntPty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.PtyType;
import com.dorsavia.fmk2.util.cfg.StringPty;
import com.dorsavia.fmk2.util.cfg.TextPty;

public interface Meta {

	final StringPty NAME = P.str("name", true);
	final StringPty DOC = P.str("documentation");
	final BoolPty REQUIRED = P.bool("required");
	final IntPty POSITION = P.integer("position");
	final BoolPty DEPRECATED = P.bool("deprecated");
	final BoolPty PRIVATE = P.bool("private");
	final BoolPty DISABLED = P.bool("disabled");
	final BoolPty HIDDEN = P.bool("hidden");
	/**
	 * An anonymous subclass whose initializer lets an empty string count as a default value and
	 * also accepts the key "default".
	 */
	final StringPty DEFAULT_VALUE = new StringPty("defaultValue", false) {
		{
			setAllowEmpty(true);
			addAlias("default");
		}
	};
	final StringPty METAVAR = P.str("metavar");
	final StringPty ALIASES = P.str("aliases");
	final StringPty ENUM_CLASS = P.str("enumClass");
	final StringPty CATEGORY = P.str("category");
	final StringPty COUNTER = P.str("counter");
	final StringPty LABEL = P.str("label");
	final StringPty ENABLED_IF = P.str("enabledIf");
	final TextPty WARN_MSG = P.text("warnMsg");
	final BoolPty ALLOW_CUSTOM = new BoolPty("allowCustom", false);
	final BoolPty ALLOW_EMPTY = new BoolPty("allowEmpty", false);
	/**
	 * Unlike the others, TYPE is described by a Config whose "name" entry is "type", and its
	 * values are limited to the PtyType constants.
	 */
	final EnumPty<PtyType> TYPE = new EnumPty<>(PtyType.class, Configs.create("name", "type"));
	final IntPty DECIMALS = new IntPty("decimals", false);

}
