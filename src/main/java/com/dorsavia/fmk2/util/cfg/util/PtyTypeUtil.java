/*
 * Maps a schema type name to a PtyType, ignoring case and accepting several spellings, so
 * "Boolean" and "bool" both give BOOL. A null name, any unlisted name, and the names "class_name",
 * "pattern", "str" and "string" all give STRING.
 */
package com.dorsavia.fmk2.util.cfg.util;

import com.dorsavia.fmk2.util.cfg.PtyType;

@SuppressWarnings("incomplete-switch")
class PtyTypeUtil {

	static PtyType toPtyType(String type) {
		if (type == null)
			return PtyType.STRING;
		switch (type.toLowerCase()) {
		case "bool":
		case "boolean":
			return PtyType.BOOL;
		case "int":
		case "integer":
			return PtyType.INT;
		case "long":
			return PtyType.LONG;
		case "char":
		case "character":
			return PtyType.CHAR;
		case "double":
			return PtyType.DOUBLE;
		case "duration":
			return PtyType.DURATION;
		case "time":
			return PtyType.TIME;
		case "date":
			return PtyType.DATE;
		case "timestamp":
			return PtyType.TIMESTAMP;
		case "path":
			return PtyType.PATH;
		case "file":
			return PtyType.FILE;
		case "size":
			return PtyType.SIZE;
		case "int_list":
			return PtyType.INT_LIST;
		case "string_list":
		case "list":
			return PtyType.LIST;
		case "enum":
			return PtyType.ENUM;
		case "password":
			return PtyType.PASSWORD;
		case "timezone":
			return PtyType.TIMEZONE;
		case "text":
			return PtyType.TEXT;
		case "color":
			return PtyType.COLOR;
		case "class_name":
		case "pattern":  
			return PtyType.STRING;
		// These labels fall through to the final return, the same as any unmatched name.
		case "str":
		case "string":
		}
		return PtyType.STRING;
	}
}
