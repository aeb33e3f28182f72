/*
 * Creates instances by reflection and turns any reflective failure into an unchecked
 * IllegalStateException. Thrower uses it to build an exception from a joined message.
 */
package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class ClassHelper {

	/**
	 * Null types and arguments mean the constructor without arguments.
	 */
	public <T> T instantiate(Class<T> klass,Class<?>[] parametersTypes,Object[] arguments) {
		try {
			return klass.getDeclaredConstructor(Core.getOrDefaultIfNull(parametersTypes, new Class<?>[0])).newInstance(Core.getOrDefaultIfNull(arguments, new Object[0]));
		} catch (ReflectiveOperationException exception) {
			// A missing constructor, an abstract class or an exception thrown inside the
			// constructor all arrive here as a ReflectiveOperationException, which is kept as the
			// cause.
			throw new IllegalStateException(String.format("Instanciation de %s impossible", klass), exception);
		}
	}
}
