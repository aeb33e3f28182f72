/*
 * Row type for item query results, with Lombok accessors for each field, named to match
 * ItemQuery's fieldName values.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import ci.gouv.dgbf.extension.core.segregation.AsStringifyable;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ItemResult implements AsStringifyable {

	public static final String ENTITY_NAME = "Item";

	String identifier,code,name,asString,amountAsString,categoryName;
	Boolean validated;
	Double amount;
}
