package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.persistence.Query;

@ApplicationScoped
public class PersistenceHelper {

	/**
	 * Nothing for a null page; else the first result and the number of results of the page.
	 */
	public static void page(Query query,PageDto page) {
		if(page == null)
			return;
		// Each bound is optional: PageDto(1, 2) skips one row and keeps at most two.
		if(page.getFirst() != null)
			query.setFirstResult(page.getFirst());
		if(page.getSize() != null)
			query.setMaxResults(page.getSize());
	}
}
