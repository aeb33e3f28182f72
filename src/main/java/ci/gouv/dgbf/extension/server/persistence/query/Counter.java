/*
 * Runs a JPQL query whose single result is a Long, after binding the named parameters gathered by
 * setParameter. queryString must be set before count is called.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Runs a COUNT query and returns its result.
 */
@Accessors(fluent = true)
public class Counter {

	EntityManager entityManager;
	@Setter String queryString;
	/**
	 * Insertion order is kept, and setting the same name twice keeps the last value.
	 */
	Map<String,Object> parameters = new LinkedHashMap<>();

	public Counter(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public Counter setParameter(String name,Object value) {
		parameters.put(name, value);
		return this;
	}

	public long count() {
		TypedQuery<Long> query = entityManager.createQuery(queryString, Long.class);
		parameters.forEach(query::setParameter);
		// getSingleResult throws when there is no row or more than one, so the query has to be an
		// aggregate such as COUNT.
		return query.getSingleResult();
	}
}
