/*
 * Static test fixture holding one Weld container and one entity manager for the persistence unit
 * named test, shared by the tests and the example.
 */
package ci.gouv.dgbf.extension.server.persistence;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Persistence;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * The Weld SE container and the in-memory H2 database that the tests and the example share.
 */
public interface Database {

	WeldContainer CONTAINER = new Weld().initialize();
	EntityManager ENTITY_MANAGER = Persistence.createEntityManagerFactory("test").createEntityManager();

	/**
	 * The runnable runs between begin and commit, and commit is reached only when the runnable
	 * returns normally.
	 */
	static void inTransaction(Runnable runnable) {
		ENTITY_MANAGER.getTransaction().begin();
		runnable.run();
		ENTITY_MANAGER.getTransaction().commit();
	}

	static void reset() {
		inTransaction(() -> {
			// Items are deleted first because they reference categories; deleting categories first
			// could break that reference.
			ENTITY_MANAGER.createQuery("DELETE FROM Item").executeUpdate();
			ENTITY_MANAGER.createQuery("DELETE FROM Category").executeUpdate();
		});
		// Clearing detaches the cached entities so that later reads see the emptied tables.
		ENTITY_MANAGER.clear();
	}
}
