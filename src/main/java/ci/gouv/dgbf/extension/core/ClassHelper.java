package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class ClassHelper {

	/**
	 * Des types et arguments nuls désignent le constructeur sans argument.
	 */
	public <T> T instantiate(Class<T> klass,Class<?>[] parametersTypes,Object[] arguments) {
		try {
			return klass.getDeclaredConstructor(Core.getOrDefaultIfNull(parametersTypes, new Class<?>[0])).newInstance(Core.getOrDefaultIfNull(arguments, new Object[0]));
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException(String.format("Instanciation de %s impossible", klass), exception);
		}
	}
}
