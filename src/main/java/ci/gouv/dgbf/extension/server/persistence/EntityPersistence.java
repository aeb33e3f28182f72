/*
 * Contract for persisting one entity type with identifier type I: creating, updating and deleting
 * one or many entities, batched creation, counts, and reads by identifier, filter or page.
 * Overloads differ in whether the caller supplies the EntityManager, a ProjectionDto, a PageDto or
 * a logging Level. It also exposes the entity class and name accessors.
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.core.Core;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.persistence.EntityManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

public interface EntityPersistence<E,I> {
	
	Class<E> getEntityClass();
	
	boolean isMasculine();
	String getName();
	String getPluralName();
	
	/**
	 * Returns the identifier of an entity instance; AbstractEntityPersistence supports this only
	 * for String identifiers on Identifiable entities.
	 */
	I getIdentifier(E entity);
	
	void create(E entity);
	void create(E entity,EntityManager entityManager);
	void create(Collection<E> entities);
	void create(Collection<E> entities,EntityManager entityManager);
	void createByBatch(Collection<E> entities, int batchSize,EntityManager entityManager,Level loggerLevel);
	void createByBatch(Collection<E> entities, int batchSize,EntityManager entityManager);
	void createByBatch(Collection<E> entities, int batchSize,Level loggerLevel);
	void createByBatch(Collection<E> entities, int batchSize);
	
	/**
	 * The create call is passed as a lambda, so it runs only if and when
	 * Core.runIfCollectionNotEmpty invokes it for this collection; the other IfNotEmpty defaults
	 * follow the same shape.
	 */
	default void createIfNotEmpty(Collection<E> entities) {
		Core.runIfCollectionNotEmpty(entities, () -> create(entities));
	}
	
	default void createByBatchIfNotEmpty(Collection<E> entities,int batchSize) {
		Core.runIfCollectionNotEmpty(entities, () -> createByBatch(entities,batchSize));
	}
	
	E update(E entity,EntityManager entityManager);
	E update(E entity);
	void update(Collection<E> entities);
	
	default void updateIfNotEmpty(Collection<E> entities) {
		Core.runIfCollectionNotEmpty(entities, () -> update(entities));
	}
	
	E delete(E entity);
	void delete(Collection<E> entities);
	
	default void deleteIfNotEmpty(Collection<E> entities) {
		Core.runIfCollectionNotEmpty(entities, () -> delete(entities));
	}
	
	long countAll();
	long count(FilterDto filter);
	
	List<E> getAll();
	List<E> getMany(ProjectionDto projection, FilterDto filter, PageDto page);
	
	E getOne(ProjectionDto projection, FilterDto filter);
	
	E getByIdentifier(I identifier,ProjectionDto projection,EntityManager entityManager);
	E getByIdentifier(I identifier,ProjectionDto projection);
	E getByIdentifier(I identifier);
	
	List<E> getByIdentifiers(Set<I> identifiers,ProjectionDto projection,PageDto page,EntityManager entityManager);
	List<E> getByIdentifiers(Set<I> identifiers,ProjectionDto projection,PageDto page);
	List<E> getByIdentifiers(Set<I> identifiers,PageDto page,EntityManager entityManager);
	List<E> getByIdentifiers(Set<I> identifiers,PageDto page);
	
	/**
	 * In AbstractEntityPersistence, true only when countByIdentifier returns exactly one.
	 */
	boolean isExistByIdentifier(I identifier);
	long countByIdentifier(I identifier);
	long countByIdentifiers(Set<I> identifiers);
	
	/**
	 * Returns identifier values rather than entities, optionally paged.
	 */
	List<I> getIdentifiers(PageDto page,EntityManager entityManager);
	List<I> getIdentifiers(PageDto page);
	
}
