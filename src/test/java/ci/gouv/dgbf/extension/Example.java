/*
 * Runs a small end-to-end scenario against the shared Weld container and the in-memory database.
 * It creates items inside a transaction, shows that an empty creation is refused, lists and counts
 * the items, then queries them through the dynamic query with a text search on the first code.
 */
package ci.gouv.dgbf.extension;

import ci.gouv.dgbf.extension.server.persistence.Database;
import ci.gouv.dgbf.extension.server.persistence.Item;
import ci.gouv.dgbf.extension.server.persistence.ItemPersistence;
import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters;
import ci.gouv.dgbf.extension.server.persistence.query.ItemQuery;
import ci.gouv.dgbf.extension.server.persistence.query.ItemResult;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto.CriteriaDto;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto.FieldDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Example caller: creates one entity per pair of arguments (code then name), then reads them,
 * counts them and searches them by the first code.
 */
public class Example {

	public static void main(String[] arguments) {
		// With fewer than two arguments, two default pairs of code and name are used.
		if(arguments.length < 2)
			arguments = new String[] {"A01", "Hôpital", "A02", "École"};
		ItemPersistence persistence = Database.CONTAINER.select(ItemPersistence.class).get();
		ItemQuery query = Database.CONTAINER.select(ItemQuery.class).get();
		List<Item> items = new ArrayList<>();
		// Arguments are read in pairs and an odd last argument is ignored; each code also serves
		// as the identifier.
		for(int index = 0;index + 1 < arguments.length;index += 2)
			items.add(new Item(arguments[index], arguments[index], arguments[index + 1]));
		Database.inTransaction(() -> persistence.create(items));
		try {
			// The empty list is refused with IllegalArgumentException, as the tests also expect,
			// so the message is printed and the run goes on.
			persistence.create(List.of());
		} catch (IllegalArgumentException exception) {
			System.out.println("Refusé : " + exception.getMessage());
		}
		persistence.getAll().forEach(item -> System.out.println("getAll : " + item.getCode() + " " + item.getName()));
		System.out.println("countAll : " + persistence.countAll());
		DynamicQueryParameters<ItemResult> parameters = new DynamicQueryParameters<>();
		// The chaine projection fills asString, which the tests show as the code then the name,
		// for example A02 École.
		parameters.projection().getNames().add("chaine");
		// Search criterion carrying the first code, which with the defaults is A01.
		parameters.filter().getCriterias().add(new CriteriaDto(new FieldDto("texteRecherche", arguments[0])));
		query.getMany(parameters).forEach(result -> System.out.println("getMany : " + result.getAsString()));
		// Shutting down the Weld container ends the run.
		Database.CONTAINER.shutdown();
	}
}
