/*
 * Set of projection names requested by a caller; the LinkedHashSet drops duplicates and keeps
 * insertion order.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;

/**
 * Names of the requested projections, in the order they were added.
 */
@Getter
public class ProjectionDto {

	Set<String> names = new LinkedHashSet<>();

	public static boolean hasName(ProjectionDto projection,String name) {
		return projection != null && projection.names.contains(name);
	}

	public static boolean hasOneOfNames(ProjectionDto projection,Collection<String> names) {
		// Returns false for a null projection or null names; an empty names collection also gives
		// false.
		return projection != null && names != null && names.stream().anyMatch(projection.names::contains);
	}
}
