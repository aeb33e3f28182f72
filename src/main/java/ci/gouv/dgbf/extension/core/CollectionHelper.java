/*
 * Null-tolerant collection checks offered as a CDI bean, delegating to Core.
 */
package ci.gouv.dgbf.extension.core;

import java.util.Collection;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class CollectionHelper {

	public boolean isEmpty(Collection<?> collection) {
		return Core.isCollectionEmpty(collection);
	}

	public int getSize(Collection<?> collection) {
		// A null collection counts as size 0, the same way isEmpty treats null as empty.
		return collection == null ? 0 : collection.size();
	}
}
