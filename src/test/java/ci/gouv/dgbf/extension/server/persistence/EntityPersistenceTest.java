/*
 * Exercises AbstractEntityPersistence through ItemPersistence on the shared entity manager. It
 * covers create, batch create, update, delete, reading with paging, getOne by identifier field,
 * counts, and the refusal of null or empty input. Each test starts from empty tables through
 * Database.reset. The helpers build items whose code and name come from the identifier, so
 * identifier 2 gives code c2 and name n2.
 */
package ci.gouv.dgbf.extension.server.persistence;

import static ci.gouv.dgbf.extension.server.persistence.Database.ENTITY_MANAGER;
import static ci.gouv.dgbf.extension.server.persistence.Database.inTransaction;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto.CriteriaDto;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto.FieldDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;

import jakarta.enterprise.context.Dependent;
import jakarta.persistence.EntityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class EntityPersistenceTest {

	/**
	 * Resolved from the Weld container, so the bean's injections are in place.
	 */
	ItemPersistence persistence = Database.CONTAINER.select(ItemPersistence.class).get();

	@BeforeEach
	void reset() {
		Database.reset();
	}

	static Item item(String identifier) {
		return new Item(identifier, "c" + identifier, "n" + identifier);
	}

	static List<Item> items(String...identifiers) {
		// Wrapped in an ArrayList so tests can change the items before passing them on.
		return new ArrayList<>(Arrays.stream(identifiers).map(EntityPersistenceTest::item).toList());
	}

	static FilterDto filter(String name,Object value) {
		// A filter with exactly one criterion, the shape that getOne and count receive here.
		return new FilterDto(List.of(new CriteriaDto(new FieldDto(name, value))));
	}

	void create(String...identifiers) {
		// Clearing after the commit makes later reads go back to the database instead of the
		// persistence context.
		inTransaction(() -> persistence.create(items(identifiers)));
		ENTITY_MANAGER.clear();
	}

	List<String> names() {
		// Clearing first makes getAll read committed rows; the names are sorted so the assertions
		// do not depend on row order.
		ENTITY_MANAGER.clear();
		return persistence.getAll().stream().map(Item::getName).sorted().toList();
	}

	@Test
	void create() {
		inTransaction(() -> {
			// All four create overloads are used: one entity, a list, and each of those again with
			// an explicit entity manager.
			persistence.create(item("1"));
			persistence.create(items("2", "3"));
			persistence.create(item("4"), ENTITY_MANAGER);
			persistence.create(items("5"), ENTITY_MANAGER);
		});
		assertEquals(List.of("n1", "n2", "n3", "n4", "n5"), names());
	}

	@Test
	void createByBatch() {
		// Seven items with a batch size of three; the next two calls add one item each, through
		// the explicit manager and log level and through the if-not-empty variant, for nine in
		// total.
		inTransaction(() -> persistence.createByBatch(items("1", "2", "3", "4", "5", "6", "7"), 3));
		inTransaction(() -> persistence.createByBatch(items("8"), 3, ENTITY_MANAGER, Level.INFO));
		inTransaction(() -> persistence.createByBatchIfNotEmpty(items("9"), 3));
		assertEquals(9, persistence.countAll());
	}

	@Test
	void update() {
		create("1", "2", "3");
		// A new detached instance carrying an existing identifier; assertSame shows that update
		// returns the instance it was given.
		Item one = item("1");
		one.setName("un");
		inTransaction(() -> assertSame(one, persistence.update(one)));
		List<Item> many = items("2", "3");
		many.forEach(item -> item.setName(item.getName() + "!"));
		inTransaction(() -> persistence.update(many));
		// A fresh item 3 still has the name n3, so this update replaces the earlier n3! value.
		inTransaction(() -> persistence.updateIfNotEmpty(List.of(item("3"))));
		// Sorted order puts n2! and n3 before un.
		assertEquals(List.of("n2!", "n3", "un"), names());
	}

	@Test
	void delete() {
		create("1", "2", "3", "4");
		// Deletion accepts a detached instance built with the same identifier.
		inTransaction(() -> persistence.delete(item("1")));
		inTransaction(() -> persistence.delete(items("2", "3")));
		assertEquals(List.of("n4"), names());
		inTransaction(() -> persistence.deleteIfNotEmpty(items("4")));
		assertEquals(0, persistence.countAll());
	}

	@Test
	void read() {
		create("1", "2", "3");
		assertEquals(List.of("n1", "n2", "n3"), names());
		// The page starting at index 1 with size 2, over three rows, returns two rows.
		assertEquals(2, persistence.getMany(null, null, new PageDto(1, 2)).size());
		assertEquals("n2", persistence.getByIdentifier("2").getName());
		assertNull(persistence.getByIdentifier("9"));
		// Identifier 9 does not exist, so two rows match; a page of size one keeps one of them,
		// and no page keeps both.
		assertEquals(1, persistence.getByIdentifiers(Set.of("1", "3", "9"), new PageDto(0, 1)).size());
		assertEquals(2, persistence.getByIdentifiers(Set.of("1", "3", "9"), null).size());
		// Starting at index 2 of three identifiers leaves one, even though the size is five.
		assertEquals(1, persistence.getIdentifiers(new PageDto(2, 5)).size());
		// Another manager does not see what is not committed yet.
		ENTITY_MANAGER.getTransaction().begin();
		persistence.create(item("4"));
		ENTITY_MANAGER.flush();
		assertEquals(Set.of("1", "2", "3", "4"), Set.copyOf(persistence.getAllIdentifiers()));
		// getAllIdentifiers also accepts an explicit entity manager, here a new one from the same
		// factory.
		assertEquals(Set.of("1", "2", "3"), Set.copyOf(persistence.getAllIdentifiers(ENTITY_MANAGER.getEntityManagerFactory().createEntityManager())));
		ENTITY_MANAGER.getTransaction().rollback();
	}

	@Test
	void getOne() {
		create("1", "2");
		// The default identifier field matches the criterion named identifiant.
		assertEquals("n2", persistence.getOne(null, filter("identifiant", "2")).getName());
		// An unknown identifier gives null rather than an exception.
		assertNull(persistence.getOne(null, filter("identifiant", "9")));
		// A subclass that names another identifier field is read by that field.
		assertEquals("n2", Database.CONTAINER.select(ItemByCodePersistence.class).get().getOne(null, filter("code", "c2")).getName());
	}

	@Dependent
	static class ItemByCodePersistence extends AbstractEntityPersistence<Item,String> {

		ItemByCodePersistence() {
			super(Item.class, String.class);
			// With identifierFieldName set to code, getOne is expected to read the criterion named
			// code and match it against Item.code.
			identifierFieldName = "code";
		}

		@Override
		protected EntityManager getEntityManager() {
			// Sharing the test entity manager makes the rows created by the test visible.
			return ENTITY_MANAGER;
		}
	}

	@Test
	void count() {
		create("1", "2", "3");
		assertEquals(3, persistence.countAll());
		// The expected value 3 shows that this count does not apply the identifiant criterion.
		assertEquals(3, persistence.count(filter("identifiant", "1")));
		assertEquals(1, persistence.countByIdentifier("2"));
		// Identifier 9 is absent, so two of the three identifiers match.
		assertEquals(2, persistence.countByIdentifiers(Set.of("1", "2", "9")));
		assertTrue(persistence.isExistByIdentifier("3"));
		assertFalse(persistence.isExistByIdentifier("9"));
	}

	@Test
	void refusals() {
		// Each null or empty argument, including a null entity manager, is refused with
		// IllegalArgumentException even though no transaction is open.
		assertThrows(IllegalArgumentException.class, () -> persistence.create((Item) null));
		assertThrows(IllegalArgumentException.class, () -> persistence.create(List.of()));
		assertThrows(IllegalArgumentException.class, () -> persistence.create((List<Item>) null));
		assertThrows(IllegalArgumentException.class, () -> persistence.create(item("1"), null));
		assertThrows(IllegalArgumentException.class, () -> persistence.createByBatch(List.of(), 3));
		assertThrows(IllegalArgumentException.class, () -> persistence.update((Item) null));
		assertThrows(IllegalArgumentException.class, () -> persistence.delete(List.of()));
		// getOne refuses a null filter, a filter without criteria, a criterion without a field,
		// and a blank field name.
		assertThrows(IllegalArgumentException.class, () -> persistence.getOne(null, null));
		assertThrows(IllegalArgumentException.class, () -> persistence.getOne(null, new FilterDto()));
		assertThrows(IllegalArgumentException.class, () -> persistence.getOne(null, new FilterDto(List.of(new CriteriaDto()))));
		assertThrows(IllegalArgumentException.class, () -> persistence.getOne(null, filter(" ", "1")));
	}

	@Test
	void ifNotEmptySkips() {
		// The if-not-empty variants return quietly for null or empty input, even outside a
		// transaction, and nothing is written.
		persistence.createIfNotEmpty(null);
		persistence.createIfNotEmpty(List.of());
		persistence.createByBatchIfNotEmpty(List.of(), 3);
		persistence.updateIfNotEmpty(null);
		persistence.deleteIfNotEmpty(List.of());
		assertEquals(0, persistence.countAll());
	}
}
