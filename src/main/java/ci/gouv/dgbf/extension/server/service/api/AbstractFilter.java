package ci.gouv.dgbf.extension.server.service.api;

import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;

/**
 * The caller's typed filter, turned into a FilterDto.
 */
public abstract class AbstractFilter {

	/**
	 * Subclasses supply their criteria as named field values.
	 */
	public abstract FilterDto toDto();
}
