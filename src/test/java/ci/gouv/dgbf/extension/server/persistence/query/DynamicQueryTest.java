/*
 * Exercises ItemQuery, a dynamic JPQL query driven by DynamicQueryParameters. Projections choose
 * which result fields are filled, filter criteria add predicates, pages limit the rows, and the
 * result mode chooses between a list, one result and a count. Four items in two categories are
 * created once before all tests and never changed, so every test reads the same data.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ci.gouv.dgbf.extension.server.persistence.Category;
import ci.gouv.dgbf.extension.server.persistence.Database;
import ci.gouv.dgbf.extension.server.persistence.Item;
import ci.gouv.dgbf.extension.server.persistence.Item.Status;
import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters.ResultMode;
import ci.gouv.dgbf.extension.server.service.api.AbstractFilter;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto.CriteriaDto;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto.FieldDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DynamicQueryTest {

	ItemQuery query = Database.CONTAINER.select(ItemQuery.class).get();

	@BeforeAll
	static void createItems() {
		// This runs once for the whole class, so no test may modify these rows.
		Database.reset();
		Category health = new Category("sante", "Santé"),education = new Category("educ", "Éducation");
		Database.inTransaction(() -> {
			Database.ENTITY_MANAGER.persist(health);
			Database.ENTITY_MANAGER.persist(education);
			// Items 1 to 3 have codes starting with A0 and item 3 has no amount; the health
			// category holds items 1 and 3, and education holds items 2 and 4.
			item("1", "A01", "Hôpital", Status.VALIDATED, 1500l, health);
			item("2", "A02", "École", Status.CREATED, 1234567l, education);
			item("3", "A03", "Dispensaire", Status.VALIDATED, null, health);
			item("4", "B01", "Route", Status.CREATED, 10l, education);
		});
	}

	static void item(String identifier,String code,String name,Status status,Long amount,Category category) {
		Item item = new Item(identifier, code, name);
		item.setStatus(status);
		item.setAmount(amount);
		item.setCategory(category);
		// Persists directly, so it must be called inside the transaction opened in createItems.
		Database.ENTITY_MANAGER.persist(item);
	}

	static DynamicQueryParameters<ItemResult> parameters(ResultMode resultMode,String...projectionsNames) {
		DynamicQueryParameters<ItemResult> parameters = new DynamicQueryParameters<>();
		// A null result mode is accepted; getMany and buildQueryString treat it like a collection
		// query in these tests.
		parameters.setResultMode(resultMode);
		parameters.projection().getNames().addAll(List.of(projectionsNames));
		return parameters;
	}

	static DynamicQueryParameters<ItemResult> filter(DynamicQueryParameters<ItemResult> parameters,String name,Object value) {
		// Criteria accumulate, and the count test shows that all of them must hold.
		parameters.filter().getCriterias().add(new CriteriaDto(new FieldDto(name, value)));
		return parameters;
	}

	static List<String> codes(List<ItemResult> results) {
		return results.stream().map(ItemResult::getCode).toList();
	}

	@Test
	void getMany() {
		// texteRecherche a0 matches codes A01 to A03 regardless of case; the page from index 1
		// with size 2 then keeps A02 and A03 in code order.
		DynamicQueryParameters<ItemResult> parameters = filter(parameters(null, "identifiant", "code", "libelle", "chaine", "valide", "montant", "montantChaine", "categorie")
				, "texteRecherche", "a0");
		parameters.setPage(new PageDto(1, 2));
		List<ItemResult> results = query.getMany(parameters);
		assertEquals(List.of("A02", "A03"), codes(results));
		ItemResult result = results.get(0);
		// Each projection fills one field: chaine joins code and name with a space, valide is
		// false for CREATED, montant is read as a double, montantChaine uses the space-grouped
		// format, and categorie gives the category name.
		assertEquals(List.of("2", "École", "A02 École", false, 1234567d, "1 234 567", "Éducation")
				, List.of(result.identifier, result.name, result.asString, result.validated, result.amount, result.amountAsString, result.categoryName));
		assertEquals(true, results.get(1).validated);
		// Item 3 has no amount, so its formatted amount stays null.
		assertNull(results.get(1).amountAsString);
	}

	@Test
	void getManyUsingFilter() {
		DynamicQueryParameters<ItemResult> parameters = parameters(ResultMode.COLLECTION, "code");
		parameters.useFilter(new AbstractFilter() {
			@Override
			public FilterDto toDto() {
				// DUC matches the category name Éducation regardless of case, which selects A02
				// and B01.
				return new FilterDto(List.of(new CriteriaDto(new FieldDto("texteCategorie", "DUC"))));
			}
		});
		assertEquals(List.of("A02", "B01"), codes(query.getMany(parameters)));
	}

	@Test
	void getOne() {
		assertEquals("A02", query.getOne(filter(parameters(ResultMode.ONE, "code"), "identifiant", "2")).code);
		// In ONE mode, no match gives null.
		assertNull(query.getOne(filter(parameters(ResultMode.ONE, "code"), "identifiant", "9")));
	}

	@Test
	void count() {
		DynamicQueryParameters<ItemResult> parameters = filter(parameters(ResultMode.COUNT), "statut", Status.CREATED);
		// The CREATED items are A02 and B01, and the a0 search leaves only A02, giving 1.
		assertEquals(1, query.count(filter(parameters, "texteRecherche", "a0")));
	}

	@Test
	void wrongResultModeRefused() {
		// Each method accepts only its own mode; getMany also accepts null, but getOne does not.
		assertThrows(IllegalStateException.class, () -> query.getMany(parameters(ResultMode.ONE)));
		assertThrows(IllegalStateException.class, () -> query.getOne(parameters(null)));
		assertThrows(IllegalStateException.class, () -> query.count(parameters(ResultMode.COLLECTION)));
	}

	@Test
	void unknownProjectionAndNullPredicateSkipped() {
		// An unknown projection name is ignored and a criterion with a null value adds no
		// predicate, so all four codes come back.
		assertEquals(List.of("A01", "A02", "A03", "B01"), codes(query.getMany(filter(parameters(null, "inconnu", "code"), "identifiant", null))));
	}

	@Test
	void buildersRefusals() {
		// Incomplete builder definitions are refused with IllegalArgumentException when build is
		// called.
		assertThrows(IllegalArgumentException.class, () -> query.projectionBuilder().name("x").expression("t.code").build());
		assertThrows(IllegalArgumentException.class, () -> query.joinBuilder().with(Category.class).build());
		assertThrows(IllegalArgumentException.class, () -> query.predicateBuilder().name("x").fieldName("code").build());
	}

	@Test
	void orderByOnlyInCollectionModeAndDistinctCountWhenGrouped() {
		// ORDER BY t.code ASC appears only outside count mode; the count form drops both the
		// projections and the ordering.
		assertEquals("SELECT t.code FROM Item t ORDER BY t.code ASC", query.buildQueryString(parameters(null, "code")));
		assertEquals("SELECT COUNT(t) FROM Item t", query.buildQueryString(parameters(ResultMode.COUNT, "code")));
		ItemQuery grouped = new ItemQuery() {
			@Override
			protected boolean isGrouped(DynamicQueryParameters<ItemResult> parameters) {
				return true;
			}

			@Override
			protected void buildGroups(DynamicQueryParameters<ItemResult> parameters,Set<String> groups) {
				groups.add("t.status");
			}
		};
		// When the query is grouped, counting uses COUNT(DISTINCT(t)) and leaves out GROUP BY, so
		// the count gives the four items rather than the two status groups.
		assertEquals("SELECT COUNT(DISTINCT(t)) FROM Item t", grouped.buildQueryString(parameters(ResultMode.COUNT)));
		assertEquals(4, grouped.count(parameters(ResultMode.COUNT)));
	}
}
