/*
 * Generic JPA data access for one entity type E with identifier type I, meant to be subclassed by
 * a class that supplies an EntityManager. Writes check their arguments first, then call persist,
 * merge or remove. Reads build JPQL strings from entityName and identifierFieldName, page them
 * through PersistenceHelper and log results at FINER. The read-all and read-all-identifiers
 * queries are registered lazily as named queries on the entity manager factory, and their names
 * are cached in fields, so the first such read also reaches
 * getEntityManager().getEntityManagerFactory(). Where a method has an overload taking an
 * EntityManager, the overload without one delegates to it with getEntityManager().
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.core.CollectionHelper;
import ci.gouv.dgbf.extension.core.LogMessageFormatter;
import ci.gouv.dgbf.extension.core.StringHelper;
import ci.gouv.dgbf.extension.core.ValidationHelper;
import ci.gouv.dgbf.extension.core.segregation.Identifiable;
import ci.gouv.dgbf.extension.server.persistence.query.Counter;
import ci.gouv.dgbf.extension.server.persistence.query.SingleResultGetter;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractEntityPersistence<E,I> implements EntityPersistence<E,I> {

	private static final Logger LOGGER = Logger.getLogger(AbstractEntityPersistence.class.getName());

	/**
	 * Used for find, for typed queries and in the error message of getIdentifier.
	 */
	protected Class<E> entityClass;
	protected Class<I> identifierClass;
    /**
     * Names of the lazily registered named queries; each stays null until its getter first runs
     * and is then set once per instance.
     */
    protected String readAllQueryIdentifier,readAllIdentifiersQueryIdentifier;
	/**
	 * Reported by isMasculine(); true unless a subclass changes it.
	 */
	protected boolean isMasculine = Boolean.TRUE;
    /**
     * name labels log lines, entityName is the JPQL entity name put into every query string, and
     * identifierFieldName is the attribute compared in identifier queries and also used as the
     * parameter name; pluralName stays null unless a subclass sets it.
     */
    protected String name,pluralName,entityName,identifierFieldName;

    @Inject protected LogMessageFormatter logMessageFormatter;
    @Inject protected ValidationHelper validationHelper;
    @Inject protected PersistenceHelper helper;
    @Inject protected CollectionHelper collectionHelper;
    @Inject protected StringHelper stringHelper;

	/**
	 * name and entityName both start as the simple class name, so an entity declared with another
	 * JPQL name needs entityName reset before any query runs; the identifier attribute defaults to
	 * "identifier".
	 */
	protected AbstractEntityPersistence(Class<E> entityClass,Class<I> identifierClass) {
		this.entityClass = entityClass;
		this.identifierClass = identifierClass;
		name = entityClass.getSimpleName();
		entityName = entityClass.getSimpleName();
		identifierFieldName = "identifier";
	}

    /**
     * Supplies the manager for every overload that takes none, and for named-query registration.
     */
    protected abstract EntityManager getEntityManager();

	@Override
	public void create(E entity, EntityManager entityManager) {
		validateEntity(entity);
		validateEntityManager(entityManager);
		entityManager.persist(entity);
		// The argument array is built before the level check, so getIdentifier runs on every call;
		// for entities it cannot handle it throws UnsupportedOperationException after the persist
		// has already happened.
		LOGGER.log(Level.FINER, "Entité créée. entité = {0}, identifiant = {1}", new Object[] {name,getIdentifier(entity)});
	}

	@Override
	public void create(E entity) {
		create(entity, getEntityManager());
	}

	@Override
	public void create(Collection<E> entities, EntityManager entityManager) {
		validateEntities(entities);
		validateEntityManager(entityManager);
		// Each element is persisted in iteration order through the same manager; nothing is
		// flushed here, so constraint errors surface later, at flush or commit.
		entities.forEach(entityManager::persist);
		LOGGER.log(Level.FINER, "Entités créées. entité = {0}, #compte = {1}", new Object[] {name,entities.size()});
	}

	@Override
	public void create(Collection<E> entities) {
		create(entities, getEntityManager());
	}
	
	@Override
	public void createByBatch(Collection<E> entities, int batchSize, EntityManager entityManager,Level loggerLevel) {
		validateEntities(entities);
		validateEntityManager(entityManager);
		// A progress logger from the core library, set to FINE for the start message; the last
		// line switches it to the caller's loggerLevel before logging termination.
		var logger = new ci.gouv.dgbf.extension.core.Logger(getClass()).name("Création par lot").level(Level.FINE);
		logger.logStarted("entité",name,"#compte",entities.size(),"taille lot",batchSize);
		var index = 0;
		for(var entity : entities) {
			persistInBatch(entity, index, batchSize, entityManager);
			index++;
		}
		// Flushes whatever is left after the last flushed batch, then clears the context, which
		// detaches every entity the manager held, including ones the caller loaded earlier.
		flushAndClear(entityManager);
		logger.level(loggerLevel).logTerminated();
	}
	
	@Override
	public void createByBatch(Collection<E> entities, int batchSize, EntityManager entityManager) {
		createByBatch(entities, batchSize, entityManager, Level.FINE);
	}

	@Override
	public void createByBatch(Collection<E> entities, int batchSize,Level loggerLevel) {
		createByBatch(entities, batchSize, getEntityManager(),loggerLevel);
	}

	@Override
	public void createByBatch(Collection<E> entities, int batchSize) {
		createByBatch(entities, batchSize, getEntityManager());
	}
	
	/**
	 * Flushes and clears whenever the zero-based index is a multiple of batchSize: with batchSize
	 * 3, flushes follow indices 0, 3 and 6. A batchSize of 0 makes the modulo throw
	 * ArithmeticException.
	 */
	void persistInBatch(E entity,int entityIndex,int batchSize,EntityManager entityManager) {
		entityManager.persist(entity);
		
		if (entityIndex % batchSize == 0)
			flushAndClear(entityManager);
	}
	
	/**
	 * Flush must come before clear, because clearing first would discard pending inserts without
	 * writing them.
	 */
	void flushAndClear(EntityManager entityManager) {
		entityManager.flush();
		entityManager.clear();
	}

	@Override
	public I getIdentifier(E entity) {
		if(String.class.equals(identifierClass) && entity instanceof Identifiable)
			return (I) Identifiable.class.cast(entity).getIdentifier();
	    throw new UnsupportedOperationException(String.format("Obtention de l'identifiant de l'entité de type %s n'est pas encore implémentée.", entityClass));
	}

	@Override
	public E update(E entity, EntityManager entityManager) {
		validateEntity(entity);
		// When the argument is detached, merge returns a separate managed copy, which is discarded
		// here; the argument is returned, so later changes to it are not tracked.
		entityManager.merge(entity);
		LOGGER.log(Level.FINER, "Entité mise à jour. entité = {0}, identifiant = {1}", new Object[] {name,getIdentifier(entity)});
		return entity;
	}

	@Override
	public E update(E entity) {
		return update(entity, getEntityManager());
	}

	@Override
	public void update(Collection<E> entities) {
		validateEntities(entities);
		entities.forEach(entity -> {
			// getEntityManager() is called once per element, and each merged copy is discarded.
			getEntityManager().merge(entity);
		});
		LOGGER.log(Level.FINER, "Entités mises à jour. entité = {0}, #compte = {1}", new Object[] {name,entities.size()});
	}

	@Override
	public E delete(E entity) {
		validateEntity(entity);
		// remove accepts only managed instances, so the argument is merged first and the managed
		// copy is removed; the argument itself is returned.
		getEntityManager().remove(getEntityManager().merge(entity));
		LOGGER.log(Level.FINER, "Entité supprimée. entité = {0}, identifiant = {1}", new Object[] {name,getIdentifier(entity)});
		return entity;
	}

	@Override
	public void delete(Collection<E> entities) {
		validateEntities(entities);
		entities.forEach(entity -> {
			getEntityManager().remove(getEntityManager().merge(entity));
		});
		LOGGER.log(Level.FINER, "Entités supprimées. entitté = {0}, #compte = {1}", new Object[] {name,entities.size()});
	}
	
	public List<I> getAllIdentifiers(EntityManager entityManager) {
		// All identifiers, with no page, read through the given entityManager.
		return getIdentifiers(null, entityManager);
	}

	public List<I> getAllIdentifiers() {
		return getAllIdentifiers(getEntityManager());
	}

	/**
	 * The first call builds the name and registers the identifier query under it on the factory,
	 * so createNamedQuery in getIdentifiers can find it; later calls return the cached name
	 * without touching the factory.
	 */
	String getReadAllIdentifiersQueryIdentifier() {
		if(readAllIdentifiersQueryIdentifier == null) {
			readAllIdentifiersQueryIdentifier = buildReadAllIdentifiersQueryIdentifier();
			getEntityManager().getEntityManagerFactory().addNamedQuery(readAllIdentifiersQueryIdentifier, buildReadAllIdentifiersQuery());
			LOGGER.log(Level.FINER, "Identifiant requête de lecture de tous les codes de {0} ajouté. {1}", new Object[] {name,readAllIdentifiersQueryIdentifier});
		}
		return readAllIdentifiersQueryIdentifier;
	}

	/**
	 * Formats entityClass itself, whose toString is "class " plus the full class name; for a.b.Foo
	 * this gives "class a.b.Foo.readAllIdentifiers", unlike the readAll name built from
	 * entityName.
	 */
	String buildReadAllIdentifiersQueryIdentifier() {
		return String.format("%s.readAllIdentifiers", entityClass);
	}

	@Override
	public List<I> getIdentifiers(PageDto page, EntityManager entityManager) {
		TypedQuery<I> query = entityManager.createNamedQuery(getReadAllIdentifiersQueryIdentifier(), identifierClass);
		PersistenceHelper.page(query, page);
		return query.getResultList();
	}

	@Override
	public List<I> getIdentifiers(PageDto page) {
		return getIdentifiers(page, getEntityManager());
	}

	TypedQuery<I> buildReadAllIdentifiersQuery() {
		// With the defaults, an entity Foo yields "SELECT t.identifier FROM Foo t"; %1$ and %2$
		// pick the format arguments by position.
		return getEntityManager().createQuery(String.format("SELECT t.%2$s FROM %1$s t",entityName,identifierFieldName), identifierClass);
	}

	@Override
	public List<E> getAll() {
		// Uses the lazily registered named query instead of building the string on each call.
		List<E> entities = getEntityManager().createNamedQuery(getReadAllQueryIdentifier(), entityClass).getResultList();
		LOGGER.log(Level.FINER, "Toutes entités obtenues. entité={0}, compte={1}", new Object[] {name,entities.size()});
		return entities;
	}

	@Override
	public List<E> getMany(ProjectionDto projection, FilterDto filter, PageDto page) {		
		TypedQuery<E> query = getEntityManager().createQuery(String.format("SELECT t FROM %s t",entityName), entityClass);
		PersistenceHelper.page(query, page);
		List<E> entities = query.getResultList();
		LOGGER.log(Level.FINER, "Entités obtenues. entité={0}, projection={1} filtre={2} page={3}, compte={4}", new Object[] {name,projection,filter,page,entities.size()});
		return entities;
	}

	@Override
	public E getOne(ProjectionDto projection, FilterDto filter) {
		// validateFilter guarantees at least one non-null criterion with a named field, which
		// iterator().next() below relies on.
		validateFilter(filter);		
		TypedQuery<E> query = getEntityManager().createQuery(String.format("SELECT t FROM %s t WHERE t.%s = :identifier",entityName,identifierFieldName), entityClass);
		// Only the first criterion's value is used and it is compared to the identifier field, whatever
		// field name the criterion carries. A criterion whose value is null reaches setParameter
		// unchecked.
		query.setParameter("identifier", filter.getCriterias().iterator().next().getField().getValueAsString());
		E entity = new SingleResultGetter<E>(query).get();
		LOGGER.log(Level.FINER, "Entité obtenue. entité={0}, projection={1} filtre={2}, est nulle={3}", new Object[] {name,projection,filter,entity == null});
		return entity;
	}

	@Override
	public E getByIdentifier(I identifier, ProjectionDto projection, EntityManager entityManager) {
		E identifiable = findByIdentifier(identifier, projection, entityManager);
		LOGGER.log(Level.FINER, "Entité par identifiant obtenue. entité={0}, identifiant={1}, instance nulle={2}", new Object[] {name,identifier,identifiable == null});
		return identifiable;
	}

	@Override
	public E getByIdentifier(I identifier, ProjectionDto projection) {
		return getByIdentifier(identifier, projection, getEntityManager());
	}

	@Override
	public E getByIdentifier(I identifier) {
		return getByIdentifier(identifier, null);
	}
	
	protected E findByIdentifier(I identifier, ProjectionDto projection, EntityManager entityManager) {
		// EntityManager.find looks up by primary key and returns null when no row exists;
		// subclasses override this hook to change the lookup.
		return entityManager.find(entityClass, identifier);
	}

	@Override
	public List<E> getByIdentifiers(Set<I> identifiers, ProjectionDto projection, PageDto page,EntityManager entityManager) {
		// The field name doubles as the named parameter, as in "SELECT t FROM Foo t WHERE
		// t.identifier IN :identifier", bound to the whole set.
		TypedQuery<E> query = entityManager.createQuery(String.format("SELECT t FROM %1$s t WHERE t.%2$s IN :%2$s",entityName,identifierFieldName), entityClass).setParameter(identifierFieldName, identifiers);
		PersistenceHelper.page(query, page);
		List<E> identifiables = query.getResultList();
		LOGGER.log(Level.FINER, "Entité obtenues par identifiants. entité={0}, #identifiants={1}, #instances={2}", new Object[] {name,collectionHelper.getSize(identifiers),identifiables.size()});
		return identifiables;
	}

	@Override
	public List<E> getByIdentifiers(Set<I> identifiers, ProjectionDto projection, PageDto page) {
		return getByIdentifiers(identifiers, projection, page, getEntityManager());
	}
	
	@Override
	public List<E> getByIdentifiers(Set<I> identifiers, PageDto page, EntityManager entityManager) {
		return getByIdentifiers(identifiers, null, page, entityManager);
	}

	@Override
	public List<E> getByIdentifiers(Set<I> identifiers, PageDto page) {
		return getByIdentifiers(identifiers, page, getEntityManager());
	}

	@Override
	public boolean isExistByIdentifier(I identifier) {
		// Only exactly one match counts as existing: a count of 0 gives false, and so does a count
		// of 2 or more, which countByIdentifier also logs as a warning.
		boolean exist = countByIdentifier(identifier) == 1l;
		LOGGER.log(Level.FINER, "Entité existe par identifiant vérifié. entité={0}, identifiant={1}, existe={2}", new Object[] {name,identifier,exist});
		return exist;
	}

	@Override
	public long countAll() {
		long count = new Counter(getEntityManager()).queryString(String.format("SELECT COUNT(t) FROM %s t",entityName)).count();
		LOGGER.log(Level.FINER, "Entités comptées. entité = {0}, compte = {1}", new Object[] {name,count});
		return count;
	}

	@Override
	public long count(FilterDto filter) {
		long count = new Counter(getEntityManager()).queryString(String.format("SELECT COUNT(t) FROM %s t",entityName)).count();
		LOGGER.log(Level.FINER, "Entités filtrées comptées. entité = {0}, filtre={1}, compte={2}", new Object[] {name,filter,count});
		return count;
	}

	@Override
	public long countByIdentifier(I identifier) {
		long count = new Counter(getEntityManager()).queryString(String.format("SELECT COUNT(t) FROM %1$s t WHERE t.%2$s = :%2$s",entityName,identifierFieldName)).setParameter(identifierFieldName, identifier).count();
		// More than one instance for a single identifier is unexpected
		LOGGER.log(count == 0l || count == 1l ? Level.FINER : Level.WARNING
				, "Entité comptée par identifiant. entité={0}, compte={1}", new Object[] {name,count});
		return count;
	}

	@Override
	public long countByIdentifiers(Set<I> identifiers) {
		// COUNT always returns a non-null Long in JPQL, so unboxing it on return cannot fail.
		Long count = getEntityManager().createQuery(String.format("SELECT COUNT(t) FROM %1$s t WHERE t.%2$s IN :%2$s",entityName,identifierFieldName),Long.class).setParameter(identifierFieldName, identifiers).getSingleResult();
		LOGGER.log(Level.FINER,"Entités comptées par identifiants. entité={0}, #identifiants={1}, compte={2}", new Object[] {name,collectionHelper.getSize(identifiers),count});
		return count;
	}
	
	/**
	 * Same lazy registration as the identifiers query, but keyed on entityName, giving for example
	 * "Foo.readAll".
	 */
	String getReadAllQueryIdentifier() {
		if(readAllQueryIdentifier == null) {
			readAllQueryIdentifier = buildReadAllQueryIdentifier();
			getEntityManager().getEntityManagerFactory().addNamedQuery(readAllQueryIdentifier, buildReadAllQuery());
			LOGGER.log(Level.FINER, "Identifiant requête de lecture de tous {0} ajouté. {1}", new Object[] {name,readAllQueryIdentifier});
		}
		return readAllQueryIdentifier;
	}

	String buildReadAllQueryIdentifier() {
		return String.format("%s.readAll", entityName);
	}

	TypedQuery<E> buildReadAllQuery() {
		return getEntityManager().createQuery(String.format("SELECT t FROM %1$s t",entityName), entityClass);
	}

	void validateEntity(E entity) {
		if(entity == null)
			throw new IllegalArgumentException("Entité ne doit pas être nulle");
	}

	/**
	 * Emptiness is judged by collectionHelper.isEmpty; every bulk and batch write rejects a
	 * collection it reports as empty.
	 */
	void validateEntities(Collection<E> entities) {
		if(collectionHelper.isEmpty(entities))
			throw new IllegalArgumentException("Collection entités ne doit pas être vide");
	}

	/**
	 * Checked only on the create paths.
	 */
	void validateEntityManager(EntityManager entityManager) {
		if(entityManager == null)
			throw new IllegalArgumentException("Gestionnaire d'entité ne doit pas être nul");
	}

	/**
	 * Checks structure only: a filter, at least one criterion, and for each criterion a field
	 * whose name is not blank; field values are not checked.
	 */
	void validateFilter(FilterDto filter) {
		if(filter == null)
			throw new IllegalArgumentException("Le filtre est requis");
		if(collectionHelper.isEmpty(filter.getCriterias()))
			throw new IllegalArgumentException("Un critère de filtre est requis");
		for(FilterDto.CriteriaDto criteria : filter.getCriterias()) {
			if(criteria == null)
				throw new IllegalArgumentException("Le critère de filtre est requis");
			if(criteria.getField() == null)
				throw new IllegalArgumentException("Le champ du critère de filtre est requis");
			if(stringHelper.isBlank(criteria.getField().getName()))
				throw new IllegalArgumentException("Le nom du champ de critère de filtre est requis");		
		}
	}

	@Override
	public Class<E> getEntityClass() {
		return entityClass;
	}

	@Override
	public boolean isMasculine() {
		return isMasculine;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPluralName() {
		return pluralName;
	}
}
