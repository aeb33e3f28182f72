package ci.gouv.dgbf.extension.core.throwable;

import java.util.Collection;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import ci.gouv.dgbf.extension.core.ClassHelper;
import ci.gouv.dgbf.extension.core.Core;

@ApplicationScoped
public class Thrower {

	@Inject ClassHelper classHelper;

	/**
	 * Nothing without a message; else throws an exception of the given type with the messages joined
	 * by the separator.
	 */
	public void doThrow(Collection<String> messages,Class<? extends RuntimeException> type,String separator) {
		if(Core.isCollectionEmpty(messages))
			return;
		// The type needs an accessible constructor taking one String; otherwise
		// IllegalStateException is thrown instead.
		throw classHelper.instantiate(type, new Class<?>[] {String.class}, new Object[] {String.join(separator, messages)});
	}
}
