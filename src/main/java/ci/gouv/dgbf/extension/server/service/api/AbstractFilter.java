package ci.gouv.dgbf.extension.server.service.api;

import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;

/**
 * Filtre typé de l'appelant, rendu en FilterDto.
 */
public abstract class AbstractFilter {

	public abstract FilterDto toDto();
}
