/*
 * Builds and runs JPQL queries whose SELECT, JOIN, WHERE, GROUP BY, HAVING and ORDER BY parts come
 * from named definitions a subclass registers, then maps each result row onto a new instance of
 * the result class. Subclasses register projections, joins, predicates and default orders through
 * builder objects, and each builder's build() adds to the shared Projections, Joins, Predicates or
 * defaultOrders registries. At query time buildQueryString selects the projections named in the
 * parameters and adds the predicates whose names appear in the filter. It keeps only joins tied to
 * a requested projection or predicate, and records the projections it used so that map can run
 * their result consumers. getMany, getOne and count each require a matching result mode, then bind
 * parameters, page the list case, and map or count.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import ci.gouv.dgbf.extension.core.ArrayContainer;
import ci.gouv.dgbf.extension.core.ArrayHelper;
import ci.gouv.dgbf.extension.core.ClassHelper;
import ci.gouv.dgbf.extension.core.Core;
import ci.gouv.dgbf.extension.core.NonBlankStringList;
import ci.gouv.dgbf.extension.core.NumberHelper;
import ci.gouv.dgbf.extension.core.StringCore;
import ci.gouv.dgbf.extension.core.StringList;
import ci.gouv.dgbf.extension.core.TimeHelper;
import ci.gouv.dgbf.extension.core.segregation.AsStringifyable;
import ci.gouv.dgbf.extension.core.throwable.Thrower;
import ci.gouv.dgbf.extension.server.persistence.Jpql;
import ci.gouv.dgbf.extension.server.persistence.PersistenceHelper;
import ci.gouv.dgbf.extension.server.persistence.query.DynamicQueryParameters.ResultMode;
import ci.gouv.dgbf.extension.server.service.api.AbstractIdentifiableFilter;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto.CriteriaDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;
import jakarta.persistence.TypedQuery;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractDynamicQuery<R> {

	private static final Logger LOGGER = Logger.getLogger(AbstractDynamicQuery.class.getName());
	
	@Getter @Setter protected String entityName,variableName;
	
	@Inject protected ArrayHelper arrayHelper;
	@Inject protected NumberHelper numberHelper;
	@Inject protected ClassHelper classHelper;
	@Inject protected TimeHelper timeHelper;
	@Inject protected Thrower thrower;
	
	protected Class<R> resultClass;
	/**
	 * Registries filled by the builders' build() calls; each builder field below holds only the
	 * builder most recently handed out.
	 */
	protected Projections projections;
	protected ProjectionBuilder projectionBuilder;
	protected Joins joins;
	protected JoinBuilder joinBuilder;
	protected Predicates predicates;
	protected PredicateBuilder predicateBuilder;
	/**
	 * Maps an order expression to its direction, where true or null means ascending; the
	 * LinkedHashMap keeps ORDER BY terms in registration order.
	 */
	protected Map<String,Boolean> defaultOrders;
	protected OrderBuilder orderBuilder;
	
	protected AbstractDynamicQuery(Class<R> resultClass) {
		this.resultClass = resultClass;
		try {
			// getField finds only public fields and get(null) needs a static one, so ENTITY_NAME
			// must be public static; on any failure entityName stays null and validate rejects
			// every query later.
			entityName = (String) this.resultClass.getField("ENTITY_NAME").get(null);
		} catch (Exception exception) {
			Logger.getLogger(this.getClass().getName()).warning("Could not compute entity name");
		}
		// Root alias used in FROM; the builders' tupleVariableName and parentTupleVariableName
		// also default to "t", so changing it here means setting those explicitly.
		variableName = "t";
		projections = new Projections();
		joins = new Joins();
		predicates = new Predicates();
		defaultOrders = new LinkedHashMap<>();
	}
	
	/**
	 * Supplies the manager used to create queries and, in JoinBuilder, to read entity names from
	 * the metamodel; validate rejects a null one.
	 */
	protected abstract EntityManager getEntityManager();
	
	public List<R> getMany(DynamicQueryParameters<R> parameters) {	
		validateResultMode(parameters, ResultMode.COLLECTION);
		// Building the query also records the processed projection names in the parameters, which
		// map relies on, so the query must be built before rows are mapped.
		TypedQuery<Object[]> query = buildQuery(parameters);
		List<Object[]> arrays = query.getResultList();
		arrays = transform(arrays, parameters);
		return map(arrays, parameters);
	}	
	
	void validateResultMode(DynamicQueryParameters<R> parameters,ResultMode expected) {
		// A mismatch, such as calling getOne with COLLECTION parameters, throws
		// IllegalStateException before any query is built.
		ResultMode resultMode = DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters);
		if(!expected.equals(resultMode))
			throw new IllegalStateException("Le mode de résultat doit être "+expected+" et non "+resultMode);
	}
	
	protected List<Object[]> transform(List<Object[]> arrays,DynamicQueryParameters<R> parameters) {
		// A null list yields an empty one; each row goes through the per-row hook, and toList()
		// returns an unmodifiable list.
		return Optional.ofNullable(arrays).orElse(Collections.emptyList()).stream().map(a -> transform(a, parameters)).toList();
	}
	
	protected Object[] transform(Object[] array,DynamicQueryParameters<R> parameters) {
		// Identity by default; subclasses can override it to adjust a row's values before mapping.
		return array;
	}
	
	public R getOne(DynamicQueryParameters<R> parameters) {
		validateResultMode(parameters, ResultMode.ONE);
		TypedQuery<Object[]> query = buildQuery(parameters);
		// When the getter gives null, map below returns null rather than an empty instance.
		Object[] array = new SingleResultGetter<>(query).get();
		array = transform(array,parameters);
		return map(array, parameters);
	}
	
	protected List<R> map(List<Object[]> arrays,DynamicQueryParameters<R> parameters) {
		return arrays.stream().map(a -> map(a, parameters)).toList();
	}
	
	protected R map(Object[] array,DynamicQueryParameters<R> parameters) {
		if(array == null)
			return null;
		ArrayContainer arrayContainer = new ArrayContainer(array, arrayHelper, numberHelper, timeHelper);
		return map(arrayContainer, parameters);
	}
	
	protected R map(ArrayContainer arrayContainer,DynamicQueryParameters<R> parameters) {
		// Each row gets its own instance, created through the class helper with no extra
		// arguments.
		R instance = classHelper.instantiate(resultClass, null, null);
		map(arrayContainer, parameters, instance);
		return instance;
	}
	
	protected void map(ArrayContainer arrayContainer,DynamicQueryParameters<R> parameters,R instance) {
		// Only projections recorded while building SELECT are mapped, so a name requested but
		// unknown, or never placed in SELECT, never reaches a consumer.
		DynamicQueryParameters.getProcessedProjectionsNames(parameters).forEach(name -> {
			projections.map.get(name).resultConsumer.accept(instance, arrayContainer);
		});
	}
	
	protected void mapIfProjectionHasName(DynamicQueryParameters<R> parameters,String name,Runnable runnable) {
		// For subclass mapping code: the step runs only when the request's projection DTO names
		// that projection.
		if(ProjectionDto.hasName(parameters.projection,name))
			runnable.run();
	}
	
	public long count(DynamicQueryParameters<R> parameters) {
		TypedQuery<Long> query = buildCountQuery(parameters);
		// A null single result counts as zero.
		return Optional.ofNullable( new SingleResultGetter<>(query).get() ).orElseGet(() -> 0l);
	}
	
	public TypedQuery<Long> buildCountQuery(DynamicQueryParameters<R> parameters) {
		// Count queries are never paged, and their query string leaves out GROUP BY and ORDER BY
		// (see buildQueryString).
		validateResultMode(parameters, ResultMode.COUNT);
		validate(parameters);
		String queryString = buildQueryString(parameters);
		TypedQuery<Long> query = getEntityManager().createQuery(queryString, Long.class);
		setParameters(query, parameters);
		return query;
	}
	
	public TypedQuery<Object[]> buildQuery(DynamicQueryParameters<R> parameters){
		validate(parameters);
		String queryString = buildQueryString(parameters);
		TypedQuery<Object[]> query = getEntityManager().createQuery(queryString, Object[].class);
		setParameters(query, parameters);
		// Paging applies only in COLLECTION mode, so getOne queries run unpaged.
		setPage(query, parameters);
		return query;
	}
	
	protected void setPage(TypedQuery<Object[]> query,DynamicQueryParameters<R> parameters) {
		if(ResultMode.COLLECTION.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters)))
			PersistenceHelper.page(query, DynamicQueryParameters.getPage(parameters));
	}
	
	protected void validate(DynamicQueryParameters<R> parameters) {
		StringList messages = new StringList();
		// All three checks are collected before throwing, so one IllegalStateException reports
		// every missing piece.
		messages.addIfBlank(entityName, "Le nom de l'entité ne doit pas être nul");
		messages.addIfBlank(variableName, "Le nom de la variable ne doit pas être nul");
		messages.addIfNull(getEntityManager(), "Le gestionnaire d'entité ne doit pas être nul");
		if(messages.isListEmpty())
			return;
		throw new IllegalStateException(messages.stringify());
	}

	public String buildQueryString(DynamicQueryParameters<R> parameters) {
		NonBlankStringList tokens = new NonBlankStringList();
		
		// FROM and GROUP BY are computed first because the SELECT uses the group-by string to
		// choose between COUNT and COUNT DISTINCT.
		String fromString = buildFromString(parameters);
		String groupByString = buildGroupByString(parameters);
		// A subclass that returns a blank FROM gets an empty query string.
		if(Core.isStringBlank(fromString))
			;
		else {
			// SELECT is built before predicates and joins; this call records in the parameters
			// which projections were used.
			tokens.add(buildSelectString(parameters,groupByString));
			tokens.add(fromString);
			// Predicates must be added to the parameters before the WHERE, join and HAVING strings
			// are built and before setParameters binds values, since all of them read
			// parameters.predicates.
			buildPredicates(parameters);
			String whereString = buildWhereString(parameters);
			// Join eligibility looks at the predicate names just added, so joins are built after
			// buildPredicates even though their text follows FROM.
			tokens.add(buildJoinString(parameters));
			tokens.add(whereString);
			
			// GROUP BY and ORDER BY apply only in COLLECTION mode, while HAVING is appended in
			// every mode.
			addGroupBy(parameters, tokens, groupByString);
			tokens.add(buildHavingString(parameters));
			
			runIfResultModeCollection(parameters, () -> tokens.add(buildOrderByString(parameters)));
		}
		
		String string = tokens.getStrings().stream().collect(Collectors.joining(" "));		
		LOGGER.log(Level.FINEST, "Query built. {0}",string);
		return string;
	}
	
	protected void addGroupBy(DynamicQueryParameters<R> parameters,NonBlankStringList tokens,String groupByString) {
		runIfResultModeCollection(parameters, () -> {
			tokens.add(groupByString);
		});		
	}

	void runIfResultModeCollection(DynamicQueryParameters<R> parameters,Runnable runnable) {
		if(ResultMode.COLLECTION.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters)))
			runnable.run();		
	}
	
	protected String buildSelectString(DynamicQueryParameters<R> parameters,String groupByString) {
		String projectionsString;
		// A supplied projections string overrides both the COUNT and the named-projection forms;
		// buildOrderByString then drops ORDER BY as well.
		if(DynamicQueryParameters.hasProjectionsStringSupplier(parameters)) {
			projectionsString = parameters.projectionsStringSupplier.get();
		}else if(ResultMode.COUNT.equals(DynamicQueryParameters.getResultModeOrDefaultIfNull(parameters))) {
			// In COUNT mode the GROUP BY is not emitted, so a grouped query counts distinct roots:
			// alias t gives COUNT(DISTINCT(t)), otherwise COUNT(t).
			if(Core.isStringBlank(groupByString))
				projectionsString = String.format("COUNT(%s)", variableName);
			else
				projectionsString = String.format("COUNT(DISTINCT(%s))", variableName);
		}else {
			// Blank expressions are dropped; if none remain the SELECT falls back to the root
			// identifier, e.g. SELECT t.identifier.
			Collection<String> projectionsStrings = Optional.ofNullable(buildProjections(parameters)).orElse(Collections.emptyList())
					.stream().filter(s -> !Core.isStringBlank(s)).toList();
			if(Core.isCollectionEmpty(projectionsStrings))
				projectionsString = fieldName(variableName,"identifier");
			else
				projectionsString = projectionsStrings.stream().collect(Collectors.joining(","));
		}
		return "SELECT "+projectionsString;
	}
	
	protected ProjectionBuilder projectionBuilder() {
		// Each call starts a fresh builder, so settings never carry over between definitions.
		projectionBuilder = new ProjectionBuilder();
		return projectionBuilder;
	}
	
	protected AbstractDynamicQuery<R> buildProjectionIdentifier() {
		// Registers projection identifiant on t.identifier; the default consumer writes the value
		// into the result field identifier by reflection.
		projectionBuilder().name("identifiant").fieldName("identifier").build();
		return this;
	}
	
	protected AbstractDynamicQuery<R> buildProjectionAsStringUsingCodeName() {
		// Produces CONCAT(t.code,' ',t.name) and stores it through setAsString, so the result
		// class must implement AsStringifyable or mapping fails with ClassCastException.
		projectionBuilder().name("chaine").expression(formatConcatCodeName(variableName)).resultConsumer((i,a) -> ((AsStringifyable)i).setAsString(a.getNextAsString())).build();
		return this;
	}
	
	protected AbstractDynamicQuery<R> buildProjectionCode() {
		projectionBuilder().name("code").fieldName("code").build();
		return this;
	}
	
	protected AbstractDynamicQuery<R> buildProjectionName() {
		projectionBuilder().name("libelle").fieldName("name").build();
		return this;
	}
	
	protected <E,T extends Enum<T>> AbstractDynamicQuery<R> buildProjectionStatusable(Class<E> clazz,Class<T> statusClass,String name,String fieldName,String nameFieldName,Collection<T> previousStatuses,BiConsumer<E, Boolean> booleanConsumer) {
		// Builds one equality test per previous status and joins them with OR, so the column is
		// true when the field holds any of them; the consumer passes that boolean to
		// booleanConsumer with the instance cast to E.
		projectionBuilder().name(name).nameFieldName(nameFieldName).expression(previousStatuses.stream().map(p -> {
			return Jpql.tupleFieldNameEqualsTupleFieldName(variableName, fieldName, statusClass.getName(), p.name());
		}).collect(Collectors.joining(" OR "))).resultConsumer((i,a) -> booleanConsumer.accept((E)i, a.getNextAsBoolean())).build();
		return this;
	}
	
	protected Collection<String> buildProjections(DynamicQueryParameters<R> parameters){
		Collection<String> names = new ArrayList<>();
		buildProjections(parameters, names);
		return names;
	}
	
	protected void buildProjections(DynamicQueryParameters<R> parameters,Collection<String> projections){
		// SELECT order follows the names requested in the parameters, not registration order.
		DynamicQueryParameters.getProjectionNames(parameters).forEach(name -> {
			Projection projection = this.projections.map.get(name);
			// Unknown names are only logged and are not recorded as processed, so map never calls
			// a consumer for them.
			if(projection == null)
				Logger.getLogger(getClass().getName()).log(Level.WARNING, "La projection nommée {0} pas encore été définie.", name);
			else {
				projections.add(projection.buildExpression(parameters));
				// Recording the name here is what later lets map run this projection's consumer.
				parameters.processedProjectionsNames.add(name);
			}
		});
	}
	
	@Deprecated protected void addVariableProjection(Set<String> projections,String fieldName,String variableName) {
		// Formats variableName.fieldName, e.g. t.code.
		projections.add(String.format("%s.%s", variableName,fieldName));
	}
	
	@Deprecated protected void addVariableProjection(Set<String> projections,String fieldName) {
		addVariableProjection(projections, fieldName,variableName);
	}
	
	@Deprecated protected void addVariableProjections(Set<String> projections,Set<String> fieldsNames,String variableName) {
		fieldsNames.forEach(fieldName -> {
			addVariableProjection(projections, fieldName, variableName);
		});
	}
	
	@Deprecated protected void addVariableProjections(Set<String> projections,Set<String> fieldsNames) {
		addVariableProjections(projections, fieldsNames,variableName);
	}
	
	@Deprecated protected void addVariableProjections(Set<String> projections,String...fieldsNames) {
		addVariableProjections(projections, new LinkedHashSet<String>(Arrays.asList(fieldsNames)));
	}
	
	@Deprecated protected void projectIfProjectionHasName(DynamicQueryParameters<R> parameters,String name,Runnable runnable) {
		if(ProjectionDto.hasName(parameters.projection,name))
			runnable.run();
	}
	
	@Deprecated public void addProjection(String name,Supplier<String> expressionSupplier,BiConsumer<R, ArrayContainer> resultConsumer) {
		projections.add(name, expressionSupplier,resultConsumer);
	}
	
	protected String buildFromString(DynamicQueryParameters<R> parameters) {
		// With the defaults this gives, for example, FROM Entity t.
		return String.format("FROM %s %s", entityName,variableName);
	}
	
	/* Jointures */
	
	protected JoinBuilder joinBuilder() {
		joinBuilder = new JoinBuilder();
		return joinBuilder;
	}
	
	protected String buildJoinString(DynamicQueryParameters<R> parameters) {
		// Eligible join expressions are joined by spaces; a null set from an override means no
		// joins.
		return Optional.ofNullable(buildJoins(parameters)).orElse(Collections.emptySet()).stream().collect(Collectors.joining(" "));
	}
	
	protected Set<String> buildJoins(DynamicQueryParameters<R> parameters) {
		Set<String> set = new LinkedHashSet<>();
		buildJoins(parameters,set);
		return set;
	}
	
	protected void buildJoins(DynamicQueryParameters<R> parameters,Set<String> set) {
		// Joins keep registration order, and the LinkedHashSet drops a repeated expression.
		set.addAll(joins.set.stream().filter(join -> join.isEligible(parameters)).map(Join::getExpression).toList());
	}
	
	/* Predicats */
	
	String buildFilterString(DynamicQueryParameters<R> parameters,Function<DynamicQueryParameters.Predicates,String> function) {
		// With no parameters or no predicates the clause is empty.
		return parameters == null || parameters.predicates == null ? "" : function.apply(parameters.predicates);		
	}
	
	protected PredicateBuilder predicateBuilder() {
		predicateBuilder = new PredicateBuilder();
		return predicateBuilder;
	}
	
	protected void buildPredicates(DynamicQueryParameters<R> parameters) {
		FilterDto filter = DynamicQueryParameters.getFilter(parameters);
		// An empty filter adds no predicates, which means no WHERE or HAVING terms and no joins
		// driven by predicates.
		if(FilterDto.isEmpty(filter))
			return;
		buildPredicates(parameters, filter);
	}
	
	protected void buildPredicates(DynamicQueryParameters<R> parameters,FilterDto filter) {
		// Each registered predicate whose name is a field of the filter is added, with its value
		// from valueFunction and its expression built from that field's criteria; the name is both
		// key and parameter name. Example: filter field identifiant with
		// buildPredicateIdentifierEquals gives t.identifier = :identifiant.
		predicates.set.forEach(predicate -> {
			if(filter.getFieldByName(predicate.name) != null)
				parameters.addPredicate(predicate.name,predicate.name, predicate.valueFunction.apply(filter)
						,predicate.expressionFunction.apply(filter.getCriteriaByName(predicate.name)),predicate.having);
		});
	}

	protected String buildWhereString(DynamicQueryParameters<R> parameters) {
		return buildFilterString(parameters, p -> p.buildWhere());
	}
	
	@Deprecated protected void addPredicateIfNotNull(StringList predicates,Object value,String predicate) {
		predicates.addIfNotNull(value, predicate);
	}
	
	/* Regroupement */
	
	protected String buildGroupByString(DynamicQueryParameters<R> parameters) {
		Set<String> groups = buildGroups(parameters);
		if(Core.isCollectionEmpty(groups))
			return "";
		// Example: groups t.code and t.name give GROUP BY t.code,t.name; no groups give an empty
		// string.
		return "GROUP BY "+groups.stream().collect(Collectors.joining(","));		
	}
	
	protected Set<String> buildGroups(DynamicQueryParameters<R> parameters){
		// Grouping is off unless a subclass overrides isGrouped, and that subclass must then add
		// the grouped expressions in buildGroups.
		boolean isGrouped = isGrouped(parameters);
		if(!isGrouped)
			return Collections.emptySet();
		Set<String> groups = new LinkedHashSet<String>();
		buildGroups(parameters, groups);
		return groups;
	}
	
	/**
	 * Hook for subclasses; it adds nothing by default.
	 */
	protected void buildGroups(DynamicQueryParameters<R> parameters,Set<String> groups) {
		
	}
	
	protected boolean isGrouped(DynamicQueryParameters<R> parameters){
		return false;		
	}
	
	protected String buildHavingString(DynamicQueryParameters<R> parameters) {
		return buildFilterString(parameters, p -> p.buildHaving());
	}
	
	/* Ordre */
	
	protected String buildOrderByString(DynamicQueryParameters<R> parameters) {
		Set<String> orders = buildOrders(parameters);
		// ORDER BY is left out when a projections string is supplied or there are no orders.
		if(DynamicQueryParameters.hasProjectionsStringSupplier(parameters) || Core.isCollectionEmpty(orders))
			return "";
		return "ORDER BY "+orders.stream().collect(Collectors.joining(","));		
	}
	
	protected Set<String> buildOrders(DynamicQueryParameters<R> parameters){
		boolean isOrdered = isOrdered(parameters);
		if(!isOrdered)
			return Collections.emptySet();
		Set<String> orders = new LinkedHashSet<String>();
		buildOrders(parameters, orders);
		return orders;
	}
	
	protected void buildOrders(DynamicQueryParameters<R> parameters,Set<String> orders) {			
		// null or true gives ASC and false gives DESC, e.g. {t.code=true, t.name=false} yields
		// t.code ASC,t.name DESC.
		orders.addAll(defaultOrders.entrySet().stream().map(entry -> entry.getKey()+(entry.getValue() == null || entry.getValue() ? " ASC" : " DESC")).toList());
	}
	
	protected OrderBuilder orderBuilder() {
		orderBuilder = new OrderBuilder();
		return orderBuilder;
	}
	
	protected boolean isOrdered(DynamicQueryParameters<R> parameters) {
		// Ordering is on whenever a default order was registered through OrderBuilder.
		return !defaultOrders.isEmpty();
	}
	
	protected void setParameters(TypedQuery<?> query,DynamicQueryParameters<R> parameters) {
		if(parameters != null && parameters.predicates != null) {
			// Binds the values of the predicates that buildQueryString added, so it must run after
			// the query string is built.
			parameters.predicates.setParameters(query);
		}
	}
	
	protected void setParameterIfValueNotNull(Query query,String name,Object value) {
		// A null value leaves the named parameter unbound.
		if(value != null)
			query.setParameter(name, value);
	}
	
	protected String fieldName(String...tokens) {
		// fieldName("t","code") gives t.code.
		return Arrays.asList(tokens).stream().collect(Collectors.joining("."));
	}
	
	protected String formatValueOrZeroIfNull(String variableName,String valueFieldName) {
		return formatValueOrZeroIfNull(String.format("%s.%s", variableName, valueFieldName));
	}
	
	protected String formatValueOrZeroIfNull(String value) {
		// formatValueOrZeroIfNull("t","amount") gives COALESCE(t.amount,0).
		return String.format("COALESCE(%s,0)", value);
	}
	
	protected String formatSum(String value) {
		return String.format("SUM(%s)", value);
	}
	
	protected String formatCase(String condition,String whenTrue,String whenFalse) {
		// formatCase("t.x > 0","1","0") gives CASE WHEN t.x > 0 THEN 1 ELSE 0 END.
		return String.format("CASE WHEN %1$s THEN %2$s ELSE %3$s END", condition,whenTrue,whenFalse);
	}
	
	protected String formatConcat(String...strings) {
		return String.format("CONCAT(%s)", Arrays.asList(strings).stream().collect(Collectors.joining(",")));
	}
	
	protected String formatConcatName(String tupleVariableName) {
		// Gives CONCAT(t.name,'') for alias t.
		return formatConcat(fieldName(tupleVariableName,"name"),"''");
	}
	
	protected String formatConcatCode(String tupleVariableName) {
		return formatConcat(fieldName(tupleVariableName,"code"),"''");
	}
	
	protected String formatConcatCodeName(String tupleVariableName) {
		// Gives CONCAT(t.code,' ',t.name), with code and name separated by one space.
		return formatConcat(fieldName(tupleVariableName,"code"),"' '",fieldName(tupleVariableName,"name"));
	}
	
	protected String formatSubQuery(String string) {
		return String.format("(%s)", string);
	}
	
	/* Predicats courants */
	
	protected void buildPredicateIdentifierEquals() {
		// Binds the value that getIdentifier returns to t.identifier = :identifiant.
		predicateBuilder().name("identifiant").fieldName("identifier").valueFunction(AbstractIdentifiableFilter::getIdentifier).build();
	}
	
	protected SearchByTextPredicateBuilder searchByTextPredicateBuilder() {
		return new SearchByTextPredicateBuilder();
	}
	
	protected void buildPredicateSearchTextByCodeAndName() {
		// Matches t.code or t.name case-insensitively against the shared parameter texteRecherche.
		buildPredicateSearchTextBy(buildPredicateSearchTextFormatFieldNameLike(variableName, "code", "texteRecherche")
				,buildPredicateSearchTextFormatFieldNameLike(variableName, "name", "texteRecherche"));
	}
	
	protected void buildPredicateSearchTextBy(String...fieldNames) {
		predicateBuilder().name("texteRecherche").expression(buildPredicateSearchTextByExpression(fieldNames))
			.valueFunction(buildPredicateSearchTextValueFunction()).build();
	}
	
	String buildPredicateSearchTextByExpression(String...fieldNames) {
		// The parentheses keep the OR group together when other conditions are combined around it.
		return "(" + Jpql.or(fieldNames) + ")";
	}
	
	String buildPredicateSearchTextFormatFieldNameLike(String variableName,String fieldName,String parameterName) {
		// E.g. (t, code, texteRecherche) gives lower(t.code) LIKE lower(:texteRecherche).
		return String.format("lower(%s.%s) LIKE lower(:%s)", variableName,fieldName,parameterName);
	}
	
	Function<FilterDto, Object> buildPredicateSearchTextValueFunction(){
		return buildPredicateLikeValueFunction("texteRecherche");
	}
	
	protected Function<FilterDto, Object> buildPredicateLikeValueFunction(String parameterName){
		// Wraps the text in % for a contains match, so "abc" becomes "%abc%"; a missing value
		// gives null.
		return f -> Optional.ofNullable(f.getFieldValueAsStringByName(parameterName)).map(v -> "%" + v + "%").orElse(null);
	}

	@Getter
	@Setter
	class Joins {

		/**
		 * Join equality is by expression, so adding the same expression again keeps the first
		 * definition and its names.
		 */
		Set<Join> set = new LinkedHashSet<>();
		
		public Joins() {}
		
		Joins add(String expression,Set<String> projectionsNames,Set<String> predicatesNames,Function<DynamicQueryParameters<?>, Boolean> disabledFunction) {
			Join join = new Join();
			join.expression = expression;
			join.projectionsNames = projectionsNames;
			join.predicatesNames = predicatesNames;
			join.disabledFunction = disabledFunction;
			set.add(join);
			return this;
		}
		
		Joins add(String expression,Set<String> projectionsNames,Set<String> predicatesNames) {
			// With no disabling function, eligibility depends only on the names.
			return add(expression, projectionsNames, predicatesNames,null);
		}
		
		String getExpressionByProjectionName(String name) {
			// Returns the first join in registration order that serves the name, or null when none
			// does.
			for(Join join : set) {
				if(join.projectionsNames.contains(name))
					return join.expression;
			}
			return null;
		}
		
		String getExpressionByPredicateName(String name) {
			for(Join join : set) {
				if(join.predicatesNames.contains(name))
					return join.expression;
			}
			return null;
		}
	}

	@Getter
	@Setter
	@EqualsAndHashCode(of = "expression")
	class Join {

		String expression;
		Set<String> projectionsNames = new HashSet<>();
		Set<String> predicatesNames = new HashSet<>();
		Function<DynamicQueryParameters<?>, Boolean> disabledFunction;
		
		public Join() {}
		
		boolean isEligible(DynamicQueryParameters<R> parameters){
			// A join is included when the request names one of its projections or the parameters
			// carry one of its predicates, unless disabledFunction returns TRUE.
			boolean projectionsHasOneOfNames = ProjectionDto.hasOneOfNames(parameters.projection,projectionsNames);
			boolean predicatesHasOneOfNames = DynamicQueryParameters.Predicates.hasOneOfNames(parameters.predicates,predicatesNames);
			boolean isDisabled = isDisabled(parameters);
			boolean isEligible = Core.or(projectionsHasOneOfNames,predicatesHasOneOfNames) && !isDisabled;
			LOGGER.log(Level.FINEST, "éligibilité. expression={0}, projections={1}, prédicats={2}, projections contient={3}, predicats contient={4}, désactivé={5} -> éligible={6}"
					, new Object[]{expression,projectionsNames,predicatesNames,projectionsHasOneOfNames,predicatesHasOneOfNames,isDisabled,isEligible});
			return isEligible;
		}
		
		boolean isDisabled(DynamicQueryParameters<R> parameters){
			// Only an explicit TRUE disables the join; null or FALSE keeps it.
			return disabledFunction != null && Boolean.TRUE.equals( disabledFunction.apply(parameters) );
		}

	}
	
	@Getter
	@Setter
	@Accessors(fluent = true)
	protected class JoinBuilder {

		/**
		 * Names that make the join eligible; the add methods accumulate into these sets, so there
		 * are no plain setters.
		 */
		@Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) Set<String> projectionsNames = new LinkedHashSet<>();
		@Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE) Set<String> predicatesNames = new LinkedHashSet<>();
		/**
		 * With these defaults the join reads ON alias.identifier = t.identifier; with and on
		 * replace them.
		 */
		String expression,parentTupleVariableName="t",parentFieldName="identifier",fieldName="identifier";
		/**
		 * null means an inner JOIN, true means LEFT and false means RIGHT.
		 */
		Boolean leftInnerOrRight;
		Class<?> entityClass;String entityName,tupleVariableName;
		Function<DynamicQueryParameters<?>, Boolean> disabledFunction;
		/**
		 * Kept apart from the outer resultClass: the self-join skip applies only when this field
		 * is set on the builder.
		 */
		Class<?> resultClass;
		
		public JoinBuilder() {}
		
		public JoinBuilder addProjectionsNames(Set<String> strings) {
			projectionsNames.addAll(strings);
			return this;
		}
		
		public JoinBuilder projectionsNames(String...strings) {
			// Set.of throws on a duplicate or null name and has no fixed iteration order.
			return addProjectionsNames(Set.of(strings));
		}
		
		public JoinBuilder addPredicatesNames(Set<String> strings) {
			predicatesNames.addAll(strings);
			return this;
		}
		
		public JoinBuilder predicatesNames(String...strings) {
			return addPredicatesNames(Set.of(strings));
		}
		
		public JoinBuilder with(Class<?> entityClass) {
			entityClass(entityClass);
			// Derives the alias and the parent field from the simple class name, e.g. class
			// OrderLine gives orderLine.
			on(StringUtils.uncapitalize(entityClass.getSimpleName()));
			return this;
		}
		
		public JoinBuilder with(String entityName) {
			entityName(entityName);
			on(StringUtils.uncapitalize(entityName));
			return this;
		}
		
		public JoinBuilder on(String parentFieldName) {
			// Clearing fieldName makes the ON compare the joined alias itself: on("section") gives
			// ... ON section = t.section.
			fieldName = null;
			parentFieldName(parentFieldName);
			tupleVariableName(parentFieldName);
			return this;
		}
		
		public void build() {
			if(isNotBuildable())
				return;
			StringList messages = new StringList();
			String computedEntityName = buildEntityName();
			String computedTupleVariableName = buildTupleVariableName();
			// The entity and alias names are computed, and may throw, even when an explicit
			// expression is set, so entityName or entityClass is needed in every case.
			String computedExpression = buildExpression(computedEntityName,computedTupleVariableName);
			
			messages.addIfNull(computedExpression, "L'expression de la jointure est obligatoire");
			// At least one projection or predicate name is required, otherwise the join could
			// never become eligible.
			messages.addIfTrue(Core.and(Core.isCollectionEmpty(projectionsNames),Core.isCollectionEmpty(predicatesNames)), "Une projection ou un predicat de la jointure est obligatoire");
			
			thrower.doThrow(messages.getList(), IllegalArgumentException.class, "\n");
			
			// The builder's own name sets are handed to the registered join.
			joins.add(computedExpression, projectionsNames, predicatesNames,disabledFunction);
		}
		
		// A join of the result entity onto itself is skipped
		boolean isNotBuildable() {
			return Core.and(Core.isNotNull(entityClass),Core.isNotNull(resultClass),Objects.equals(entityClass, resultClass));
		}
		
		String buildExpression(String entityName,String tupleVariableName) {
			// Example: with(OrderLine.class) and the default parent t give JOIN <entity name>
			// orderLine ON orderLine = t.orderLine; an explicit expression replaces this format.
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%1$sJOIN %2$s %3$s ON %3$s%4$s = %5$s%6$s"
					,leftInnerOrRight()
					,entityName
					,tupleVariableName
					,Core.isStringBlank(fieldName) ? "" : "." + fieldName
					,parentTupleVariableName
					,Core.isStringBlank(parentFieldName) ? "" : "." + parentFieldName));
		}
		
		String buildEntityName() {
			if(!Core.isStringBlank(entityName))
				return entityName;
			if(entityClass != null)
				return getEntityManager().getEntityManagerFactory().getMetamodel().entity(entityClass).getName();
			throw new IllegalStateException("Le nom de l''entité est obligatoire");
		}
		
		String buildTupleVariableName() {
			if(!Core.isStringBlank(tupleVariableName))
				return tupleVariableName;
			if(entityClass != null)
				return StringUtils.uncapitalize(entityClass.getSimpleName());
			throw new IllegalStateException("Le nom de variable de l''entité est obligatoire");
		}
		
		String leftInnerOrRight() {
			if(leftInnerOrRight == null)
				return "";
			return leftInnerOrRight ? "LEFT " : "RIGHT ";
		}
		
	}
	
	/* Prédicats */

	@Getter
	@Setter
	class Predicates {

		/**
		 * Predicate equality is by name, so a second predicate with an existing name is ignored.
		 */
		Set<Predicate> set = new LinkedHashSet<>();
		
		public Predicates() {}
		
		Predicates add(Predicate predicate) {
			set.add(predicate);
			return this;
		}

	}

	@Getter
	@Setter
	@Accessors(fluent = true)
	@EqualsAndHashCode(of = "name")
	class Predicate {

		String name;
		/**
		 * expressionFunction builds the condition from the filter's criteria for this name,
		 * valueFunction extracts the bound value, and having is passed to the parameters along
		 * with the predicate.
		 */
		Function<CriteriaDto, String> expressionFunction;
		Function<FilterDto, Object> valueFunction;
		boolean having;
		
	}

	@Getter
	@Setter
	@Accessors(fluent = true)
	protected class PredicateBuilder {

		String name;
		Function<CriteriaDto, String> expressionFunction;
		/**
		 * With these defaults the condition reads t.<fieldName> = :<name>.
		 */
		String expression,operator="=",tupleVariableName="t",fieldName;
		boolean having;
		Function<FilterDto, Object> valueFunction;
		
		public PredicateBuilder() {}
		
		public void build() {
			Predicate predicate = new Predicate();
			predicate.name = buildName();
			// An explicit expressionFunction wins, then a fixed expression, then the t.field
			// operator :name format.
			predicate.expressionFunction = buildExpressionFunction();
			predicate.valueFunction = buildValueFunction();
			predicate.having = buildHaving();
			
			StringList messages = new StringList();
			messages.addIfBlank(predicate.name, "Le nom du critère est obligatoire");
			// Name, expression function and value function are all required; every missing one is
			// reported together.
			messages.addIfNull(predicate.expressionFunction, String.format("L'expression du prédicat %s est obligatoire",name));
			messages.addIfNull(predicate.valueFunction, String.format("La valeur du paramètre du prédicat %s est obligatoire",name));
			
			thrower.doThrow(messages.getList(), IllegalArgumentException.class, "\n");
			
			predicates.add(predicate);
		}
		
		String buildName() {
			return name;
		}
		
		Function<CriteriaDto, String> buildExpressionFunction(){
			return Optional.ofNullable(expressionFunction).orElse(this::buildExpression);
		}
		
		String buildExpression(CriteriaDto criteria) {
			// Example: name identifiant with fieldName identifier gives t.identifier =
			// :identifiant; this default ignores the criteria argument.
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s %s :%s"
					, tupleVariableName,fieldName,operator,name));
		}
		
		Function<FilterDto, Object> buildValueFunction(){
			return valueFunction;
		}
		
		boolean buildHaving() {
			return having;
		}

	}

	@Getter
	@Setter
	@Accessors(fluent = true)
	protected class OrderBuilder {

		String expression,tupleVariableName="t",fieldName;
		/**
		 * Ascending unless set to false.
		 */
		boolean ascending=true;
		
		public OrderBuilder() {}
		
		public void build() {			
			String computedExpression = buildExpression();
			
			StringList messages = new StringList();
			messages.addIfNull(computedExpression, "L'expression de l'ordre est obligatoire");
			
			thrower.doThrow(messages.getList(), IllegalArgumentException.class, "\n");
			
			// Keyed by expression: registering the same expression again updates its direction but
			// keeps its first position.
			defaultOrders.put(computedExpression, ascending);
		}
		
		String buildExpression() {
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s"
					, tupleVariableName,fieldName));
		}

	}
	
	@Getter
	@Setter
	class Projections {
		
		/**
		 * Name to projection; adding a name again replaces the earlier definition, and map order
		 * does not matter since SELECT follows the requested names.
		 */
		Map<String,Projection> map = new HashMap<>();

		public Projections() {}
		
		Projections add(String name,Projection projection) {
			map.put(name, projection);
			return this;
		}
		
		public Projections add(String name,Supplier<String> expressionSupplier,BiConsumer<R, ArrayContainer> resultConsumer) {
			return add(name, new Projection().expressionSupplier(expressionSupplier).resultConsumer(resultConsumer));
		}
		
	}
	
	@Getter
	@Setter
	@Accessors(fluent = true)
	class Projection {
		
		/**
		 * When set, expressionFunction wins over expressionSupplier.
		 */
		Function<DynamicQueryParameters<?>, String> expressionFunction;
		Supplier<String> expressionSupplier;
		String alias;
		Boolean grouped;
		BiConsumer<R, ArrayContainer> resultConsumer;
		
		String buildExpression(DynamicQueryParameters<?> parameters) {
			String expression;
			if(expressionFunction != null)
				expression = expressionFunction.apply(parameters);
			else
				expression = expressionSupplier.get();
			// An alias appends AS, e.g. t.code with alias code gives t.code AS code.
			return expression + Optional.ofNullable(alias).map(a -> " AS " + alias).orElse("");
		}
	}
	
	@Getter
	@Setter
	@Accessors(fluent = true)
	protected class ProjectionBuilder {

		/**
		 * When set, nameFieldName names the result field that is written, instead of fieldName.
		 */
		String name,nameFieldName;
		Supplier<String> expressionSupplier;
		Function<DynamicQueryParameters<?>, String> expressionFunction;
		String expression,tupleVariableName="t",alias;
		Boolean grouped;
		String fieldName;
		BiConsumer<R, ArrayContainer> resultConsumer;
		/**
		 * Type used to read the value; taken from the target field on first use and then reused.
		 */
		Class<?> resultConsumerValueClass;
		/**
		 * Written instead of the read value when that value is null, e.g. 0 after
		 * nullValueIsZeroNumber.
		 */
		Object nullValue;
		Boolean ignoreResultFormatting;
		
		public ProjectionBuilder() {}
		
		public ProjectionBuilder alias() {
			// Copies the current name, so call it after name(...).
			alias = name;
			return this;
		}
		
		public ProjectionBuilder nullValueIsZeroNumber() {
			nullValue = 0;
			return this;
		}
		
		public ProjectionBuilder nullValueIsZeroNumberString() {
			nullValue = "0";
			return this;
		}
		
		public ProjectionBuilder nullValueIsFalseBooleanString() {
			nullValue = "Non";
			return this;
		}
		
		public ProjectionBuilder nullValueIsTrueBooleanString() {
			nullValue = "Oui";
			return this;
		}
		
		public void build() {	
			name = buildName();
			Projection projection = new Projection();
			projection.expressionSupplier = buildExpressionSupplier();
			// Both supplier and function are stored; Projection.buildExpression prefers the
			// function.
			projection.expressionFunction = expressionFunction;
			projection.alias = alias;
			projection.grouped = grouped;
			projection.resultConsumer = buildResultConsumer();
			
			StringList messages = new StringList();
			messages.addIfBlank(name, "Le nom de la projection est obligatoire");
			messages.addIfNull(projection.expressionSupplier, String.format("L'expression de la projection %s est obligatoire",name));
			// A consumer is needed: either one is given, or fieldName is set so that the
			// reflective default is built.
			messages.addIfNull(projection.resultConsumer, String.format("Le consommateur du resultat de la projection %s est obligatoire",name));
			
			thrower.doThrow(messages.getList(), IllegalArgumentException.class, "\n");
			
			// Replaces any projection already registered under the same name.
			projections.add(name, projection);
		}
		
		String buildName() {
			return name;
		}
		
		Supplier<String> buildExpressionSupplier(){
			return Optional.ofNullable(expressionSupplier).orElse(this::buildExpression);
		}
		
		String buildExpression() {
			return Optional.ofNullable(expression).orElse(Core.formatStringIfAllNotNull("%s.%s"
					, tupleVariableName,fieldName));
		}
		
		Class<?> buildResultConsumerValueClass(Object instance){
			if(resultConsumerValueClass == null) {
				// Looks up the target field on the result instance's class once; later rows reuse
				// the cached type.
				Field field = Core.getField(instance.getClass(), Optional.ofNullable(nameFieldName).orElse(fieldName));
				resultConsumerValueClass = field.getType();
			}
			return resultConsumerValueClass;
		}
		
		BiConsumer<R, ArrayContainer> buildResultConsumer(){
			// Default consumer: reads the next value as the field's type, passing
			// ignoreResultFormatting along, substitutes nullValue when that value is null, and
			// writes it by reflection. Example: name libelle with fieldName name reads t.name into
			// field name.
			return Optional.ofNullable(resultConsumer).orElse(Core.isStringBlank(fieldName) ? null : (i,a) -> {
				Field field = Core.getField(i.getClass(), Optional.ofNullable(nameFieldName).orElse(fieldName));
				Object value = a.getNext(buildResultConsumerValueClass(i),ignoreResultFormatting);
				value = Core.getOrDefaultIfNull(value, nullValue);
				Core.setFieldValue(i, field, value);
			});
		}
	}
	
	@Setter
	@Accessors(fluent = true)
	protected class SearchByTextPredicateBuilder {

		/**
		 * Also used as the predicate name, so the filter field must carry this name.
		 */
		String parameterName = "texteRecherche";
		/**
		 * Full paths such as t.code; each one becomes lower(t.code) LIKE lower(:texteRecherche),
		 * and Jpql.or combines them.
		 */
		Set<String> fieldNames;
		boolean isParenthesized = Boolean.TRUE;
		
		public SearchByTextPredicateBuilder() {}
		
		public void build() {
			// The bound value is the contains pattern from buildPredicateLikeValueFunction.
			predicateBuilder()
				.name(parameterName)
				.expression(buildExpression())
				.valueFunction(buildPredicateLikeValueFunction(parameterName))
				.build()
			;
		}
		
		String buildExpression() {
			String expression = Jpql.or(Optional.ofNullable(fieldNames).orElse(Collections.emptySet()).stream()
				.map(fieldName -> String.format("lower(%s) LIKE lower(:%s)", fieldName, parameterName))
				.collect(Collectors.toCollection(LinkedHashSet::new)));
			
			// The combined expression is wrapped in parentheses unless isParenthesized is set to
			// false.
			if(isParenthesized)
				expression = StringCore.parenthesize(expression);
			return expression;
		}
	}
	
}
