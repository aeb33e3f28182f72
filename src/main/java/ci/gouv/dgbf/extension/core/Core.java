/*
 * Static, stateless helpers that accept null, for strings, collections, boolean lists, conditional
 * formatting and reflective field access.
 */
package ci.gouv.dgbf.extension.core;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * Common static functions.
 */
public interface Core {

	static void runIfCollectionNotEmpty(Collection<?> collection,Runnable runnable) {
		// The runnable is skipped for both a null and an empty collection.
		if(!isCollectionEmpty(collection))
			runnable.run();
	}

	static boolean isStringBlank(String string) {
		return string == null || string.isBlank();
	}

	static boolean isCollectionEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	static boolean or(boolean...values) {
		// Returns at the first true value; with no arguments the result is false.
		for(boolean value : values)
			if(value)
				return true;
		return false;
	}

	static boolean and(boolean...values) {
		// Stops at the first false value; with no arguments the result is true.
		for(boolean value : values)
			if(!value)
				return false;
		return true;
	}

	static boolean isNotNull(Object object) {
		return object != null;
	}

	/**
	 * Null as soon as an argument is null, else the formatted string.
	 */
	static String formatStringIfAllNotNull(String format,Object...arguments) {
		// For example, ("%s-%s", "a", null) returns null without calling String.format, while
		// ("%s-%s", "a", "b") gives a-b.
		for(Object argument : arguments)
			if(argument == null)
				return null;
		return String.format(format, arguments);
	}

	/**
	 * The declared field, searched in the superclasses too; null when none declares it.
	 */
	static Field getField(Class<?> klass,String name) {
		// The class itself is searched before its superclasses, so a field hiding a parent's field
		// of the same name wins; interfaces are not visited.
		for(Class<?> current = klass;current != null;current = current.getSuperclass())
			for(Field field : current.getDeclaredFields())
				if(field.getName().equals(name))
					return field;
		return null;
	}

	static void setFieldValue(Object instance,Field field,Object value) {
		try {
			// Opening access lets private fields be written; an access refusal here is a runtime
			// exception, not the caught IllegalAccessException.
			field.setAccessible(true);
			field.set(instance, value);
		} catch (IllegalAccessException exception) {
			throw new IllegalStateException(exception);
		}
	}

	static <T> T getOrDefaultIfNull(T value,T defaultValue) {
		return value == null ? defaultValue : value;
	}
}
