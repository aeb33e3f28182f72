/*
 * Concrete persistence bean for Item with string identifiers, bound to the shared test entity
 * manager.
 */
package ci.gouv.dgbf.extension.server.persistence;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.persistence.EntityManager;

@ApplicationScoped
public class ItemPersistence extends AbstractEntityPersistence<Item,String> {

	public ItemPersistence() {
		super(Item.class, String.class);
	}

	@Override
	public EntityManager getEntityManager() {
		// Returning the shared manager lets its operations join the transactions opened by
		// Database.inTransaction.
		return Database.ENTITY_MANAGER;
	}
}
