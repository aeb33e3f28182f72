/*
 * Defines an application-scoped dynamic query that yields ItemResult rows. After injection it
 * registers named projections, a Category join, filter predicates and an ordering by code, and it
 * runs on the shared test entity manager.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import ci.gouv.dgbf.extension.server.persistence.Category;
import ci.gouv.dgbf.extension.server.persistence.Database;
import ci.gouv.dgbf.extension.server.persistence.Item.Status;

import jakarta.annotation.PostConstruct;
import jakarta.enterprise.context.ApplicationScoped;
import jakarta.persistence.EntityManager;

import java.util.List;
import java.util.Set;

@ApplicationScoped
public class ItemQuery extends AbstractDynamicQuery<ItemResult> {

	public ItemQuery() {
		super(ItemResult.class);
	}

	@PostConstruct
	void build() {
		buildProjectionIdentifier();
		buildProjectionCode();
		buildProjectionName();
		buildProjectionAsStringUsingCodeName();
		// The valide projection reads status and writes through setValidated, with VALIDATED as
		// the only listed status.
		buildProjectionStatusable(ItemResult.class, Status.class, "valide", "status", "validated", List.of(Status.VALIDATED), ItemResult::setValidated);
		projectionBuilder().name("montant").fieldName("amount").build();
		// Reads the same amount field as montant but writes into amountAsString.
		projectionBuilder().name("montantChaine").fieldName("amount").nameFieldName("amountAsString").build();
		projectionBuilder().name("categorie").expression("category.name").fieldName("categoryName").build();
		// Ties the join to the categorie projection and the texteCategorie predicate, both of
		// which use the category.name path.
		joinBuilder().with(Category.class).projectionsNames("categorie").predicatesNames("texteCategorie").build();
		buildPredicateIdentifierEquals();
		buildPredicateSearchTextByCodeAndName();
		searchByTextPredicateBuilder().parameterName("texteCategorie").fieldNames(Set.of("category.name")).build();
		// Status.valueOf throws IllegalArgumentException when the statut value matches no constant
		// exactly, including in case.
		predicateBuilder().name("statut").fieldName("status").valueFunction(filter -> Status.valueOf(filter.getFieldValueAsStringByName("statut"))).build();
		orderBuilder().fieldName("code").build();
	}

	@Override
	protected EntityManager getEntityManager() {
		return Database.ENTITY_MANAGER;
	}
}
