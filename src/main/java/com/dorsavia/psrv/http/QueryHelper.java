/*
 * Builds an instance of a given class from query parameters by reflection. Each parameter is
 * matched to a public field, by name or by its Option annotation name. Its string value is then
 * coerced to the field type, or appended to a collection field; unknown parameters are logged and
 * skipped.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.cli.tool.opt.Option;
import com.dorsavia.util.Coerce;

import flak.Query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class QueryHelper {
	private static final Log log = Logging.get(QueryHelper.class);

    /**
     * clazz needs an accessible no-argument constructor for newInstance.
     */
    public static <T> T read(Query q, Class<T> clazz) throws Exception{
        T res = clazz.newInstance();

		for (Map.Entry<String, String> entry : q.parameters()) {
			Field field = resolveField(clazz, entry);
			if (field == null) {
				log.warn("Ignoring [%s] unknown in %s", entry.getKey(), clazz.getName());
				continue;
			}
			String value = entry.getValue();
			// Each entry for a collection field adds its raw string without coercion, so two
			// entries named tags give a two-element collection.
			if (isCollection(field)) {
				@SuppressWarnings("unchecked")
				Collection<Object> coll = (Collection<Object>) field.get(res);
				if (coll == null) {
					// A field typed exactly Set gets a HashSet; any other collection type gets an
					// ArrayList.
					coll = field.getType() == Set.class ? new HashSet<>() : new ArrayList<>();
					field.set(res, coll);
				}
				coll.add(value);
			} else {
				// For a scalar field, a later entry with the same name overwrites an earlier one.
				field.set(res, Coerce.coerce(value, String.class, field.getType()));
			}
		}
        return res;
    }

	/**
	 * Tries the exact public field name first, then any public field whose Option name matches;
	 * returns null if neither matches.
	 */
	private static <T> Field resolveField(Class<T> clazz, Map.Entry<String, String> entry) {
		try {
			return clazz.getField(entry.getKey());
		} catch (NoSuchFieldException e) {
			for (Field field : clazz.getFields()) {
				Option ann = field.getAnnotation(Option.class);
				if(ann != null && ann.name().equals(entry.getKey())) return field;
			}
			return null;
		}
	}

	private static boolean isCollection(Field field) {
		return Collection.class.isAssignableFrom(field.getType());
	}
}
