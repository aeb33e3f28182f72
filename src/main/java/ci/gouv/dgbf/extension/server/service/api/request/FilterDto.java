/*
 * Holds the criteria of a filter, each wrapping one named field and its value, and finds a value
 * by field name.
 */
package ci.gouv.dgbf.extension.server.service.api.request;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Criteria of a filter, each carrying a named field and its value.
 */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class FilterDto {

	List<CriteriaDto> criterias = new ArrayList<>();

	/**
	 * The first criterion whose field has this name wins, and null criteria or fields are skipped;
	 * with a null name, the comparison throws NullPointerException as soon as a criterion has a
	 * field.
	 */
	public CriteriaDto getCriteriaByName(String name) {
		for(CriteriaDto criteria : criterias)
			if(criteria != null && criteria.field != null && name.equals(criteria.field.name))
				return criteria;
		return null;
	}

	public FieldDto getFieldByName(String name) {
		CriteriaDto criteria = getCriteriaByName(name);
		return criteria == null ? null : criteria.field;
	}

	public String getFieldValueAsStringByName(String name) {
		FieldDto field = getFieldByName(name);
		// The result is null when the field is absent or its value is null; otherwise it is the
		// value's toString, so Status.CREATED gives CREATED.
		return field == null ? null : field.getValueAsString();
	}

	public static boolean isEmpty(FilterDto filter) {
		// A missing filter, a null list and an empty list all count as empty.
		return filter == null || filter.criterias == null || filter.criterias.isEmpty();
	}

	@Getter @Setter @NoArgsConstructor @AllArgsConstructor
	public static class CriteriaDto {

		FieldDto field;
	}

	@Getter @Setter @NoArgsConstructor @AllArgsConstructor
	public static class FieldDto {

		String name;
		Object value;

		public String getValueAsString() {
			return value == null ? null : value.toString();
		}
	}
}
