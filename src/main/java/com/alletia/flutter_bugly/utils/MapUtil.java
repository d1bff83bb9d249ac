package com.alletia.flutter_bugly.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class MapUtil {

	private final static Set<Class<?>> VALUE_CLASSES = Collections
			.unmodifiableSet(new HashSet<Class<?>>(Arrays.<Class<?>>asList(
					Object.class,
					String.class,
					Boolean.class,
					Character.class,
					Byte.class,
					Short.class,
					Integer.class,
					Long.class,
					Float.class,
					Double.class)));

	/**
	 * Flattens an object's fields into dotted keys in declaration order, so field b inside field a
	 * becomes "a.b". A null object yields an empty map. A field referring back to an object that
	 * is being flattened (a child's parent) is left out.
	 */
	public static Map<String, Object> deepToMap(Object object) {
		final Map<String, Object> res = new LinkedHashMap<String, Object>();
		try {
			putValues(object, res, null, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(e);
		}
		return res;
	}

	private static void putValues(Object object,
								  Map<String, Object> map,
								  String prefix,
								  Set<Object> path)
			throws IllegalAccessException {

		if (object == null || !path.add(object)) {
			return;
		}
		// Only fields declared on the object's own class are read; inherited fields are not
		// included.
		for (Field field : object.getClass().getDeclaredFields()) {
			// Static fields and synthetic fields, such as an inner class's outer reference, are
			// not per-object state and are left out.
			if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			field.setAccessible(true);
			Object value = field.get(object);
			String key = prefix == null ? field.getName() : prefix + "." + field.getName();
			if (isValue(value)) {
				map.put(key, value);
			} else {
				putValues(value, map, key, path);
			}
		}
		path.remove(object);
	}

	private static boolean isValue(Object object) {
		return object == null || object instanceof Enum || VALUE_CLASSES.contains(object.getClass());
	}
}
