/*
 * Reads the criterion named identifiant from a filter DTO; the result is null when that criterion
 * is absent.
 */
package ci.gouv.dgbf.extension.server.service.api;

import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;

public abstract class AbstractIdentifiableFilter extends AbstractFilter {

	public static String getIdentifier(FilterDto filter) {
		return filter.getFieldValueAsStringByName("identifiant");
	}
}
