/*
 * Runs a JPA query expecting one row and returns that row, or noResultValue when the query finds
 * nothing.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import jakarta.persistence.NoResultException;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter @Setter @Accessors(fluent = true)
public class SingleResultGetter<T> {

	private Query query;
	private T noResultValue;
	
	public SingleResultGetter(TypedQuery<T> query) {
		this.query = query;
	}
	
	public SingleResultGetter(Query query) {
		this.query = query;
	}
	
	/**
	 * Only NoResultException is caught; other failures, such as a NonUniqueResultException,
	 * propagate to the caller.
	 */
	public T get() {
		T result = null;
		try {
			result = (T) query.getSingleResult();
		} catch (NoResultException e) {
			result = noResultValue;
		}
		return result;
	}
	
}
