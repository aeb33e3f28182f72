/*
 * Holds the parts of a dynamically built JPA query: projection, filter, page, result mode and a
 * list of named predicates with bound parameters. Instance accessors such as projection(),
 * filter() and page() create an empty DTO on first use, while the static getters read a field from
 * a possibly null instance and return null or an empty set. Predicates go in through addPredicate,
 * and the nested Predicates holder renders them as WHERE or HAVING clauses joined by AND, then
 * binds each parameter value on a TypedQuery.
 */
package ci.gouv.dgbf.extension.server.persistence.query;

import ci.gouv.dgbf.extension.core.Constant;
import ci.gouv.dgbf.extension.core.Core;
import ci.gouv.dgbf.extension.server.service.api.AbstractFilter;
import ci.gouv.dgbf.extension.server.service.api.request.FilterDto;
import ci.gouv.dgbf.extension.server.service.api.request.PageDto;
import ci.gouv.dgbf.extension.server.service.api.request.ProjectionDto;

import jakarta.persistence.TypedQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

public class DynamicQueryParameters<T> {

	@Getter @Setter ProjectionDto projection;
	/**
	 * Keeps insertion order and is never null on an instance, so getProcessedProjectionsNames
	 * returns an empty set only when the instance itself is null.
	 */
	Set<String> processedProjectionsNames = new LinkedHashSet<>();
	@Getter @Setter Supplier<String> projectionsStringSupplier;
	
	@Getter @Setter FilterDto filter;
	@Getter @Setter PageDto page;
	@Getter @Setter ResultMode resultMode;
	Predicates predicates;
	
	/**
	 * Unlike the Lombok getter, which returns null until something is set, this creates an empty
	 * ProjectionDto so callers can add names straight away.
	 */
	public ProjectionDto projection() {
		if(projection == null)
			projection = new ProjectionDto();
		return projection;
	}
	
	public FilterDto filter() {
		if(filter == null)
			filter = new FilterDto();
		return filter;
	}
	
	/**
	 * A null argument keeps the current filter instead of clearing it.
	 */
	public void useFilter(AbstractFilter filter) {
		if(filter != null)
			this.filter = filter.toDto();
	}
	
	
	/**
	 * The predicate is kept only if Predicates.add accepts it; nullable is never set here, so a
	 * null parameterValue is silently discarded.
	 */
	public void addPredicate(String name,String parameterName,Object parameterValue,String expression,boolean having) {
		Predicate predicate = new Predicate();		
		predicate.name = name;
		predicate.parameterName = parameterName;
		predicate.parameterValue = parameterValue;
		predicate.expression = expression;
		predicate.having = having;
		predicates().add(predicate);
	}
	
	public void addPredicate(String name,String parameterName,Object parameterValue,String expression) {
		addPredicate(name, parameterName, parameterValue, expression,Boolean.FALSE);
	}
	
	/**
	 * The parameter name also serves as the predicate name that hasOneOfNames matches against.
	 */
	public void addPredicate(String parameterName,Object parameterValue,String expression) {
		addPredicate(parameterName, parameterName, parameterValue,expression,Boolean.FALSE);
	}
	
	Predicates predicates() {
		if(predicates == null)
			predicates = new Predicates();
		return predicates;
	}
	
	public PageDto page() {
		if(page == null)
			page = new PageDto();
		return page;
	}
	
	/**
	 * This is the shared null guard behind the static getters: a null instance yields null without
	 * calling the function.
	 */
	static <T> T get(DynamicQueryParameters<?> dynamicQueryParameters,Function<DynamicQueryParameters<?>, T> function) {
		if(dynamicQueryParameters == null)
			return null;
		return function.apply(dynamicQueryParameters);
	}
	
	public static ProjectionDto getProjection(DynamicQueryParameters<?> dynamicQueryParameters) {
		return get(dynamicQueryParameters, dq -> dq.projection);
	}
	
	public static Set<String> getProjectionNames(DynamicQueryParameters<?> dynamicQueryParameters) {
		ProjectionDto projection = getProjection(dynamicQueryParameters);
		if(projection == null)
			return Collections.emptySet();
		return projection.getNames();
	}
	
	static Set<String> getProcessedProjectionsNames(DynamicQueryParameters<?> dynamicQueryParameters) {
		Set<String> names = get(dynamicQueryParameters, dq -> dq.processedProjectionsNames);
		if(names == null)
			return Collections.emptySet();
		return names;
	}

	public static FilterDto getFilter(DynamicQueryParameters<?> dynamicQueryParameters) {
		return get(dynamicQueryParameters, dq -> dq.filter);
	}
	
	public static PageDto getPage(DynamicQueryParameters<?> dynamicQueryParameters) {
		return get(dynamicQueryParameters, dq -> dq.page);
	}
	
	public static ResultMode getResultMode(DynamicQueryParameters<?> dynamicQueryParameters) {
		return get(dynamicQueryParameters, dq -> dq.resultMode);
	}
	
	/**
	 * A null instance or unset mode both fall back to COLLECTION.
	 */
	public static ResultMode getResultModeOrDefaultIfNull(DynamicQueryParameters<?> dynamicQueryParameters) {
		return Optional.ofNullable(getResultMode(dynamicQueryParameters)).orElseGet(() -> ResultMode.COLLECTION);
	}
	
	public static boolean hasProjectionsStringSupplier(DynamicQueryParameters<?> dynamicQueryParameters) {
		return Optional.ofNullable(dynamicQueryParameters).map(x -> x.projectionsStringSupplier != null).orElseGet(() -> false);
	}
	
	public static enum ResultMode {
		COLLECTION,ONE,COUNT
	}
	
	@ToString
	static class Predicates {
		List<Predicate> list;
		
		void add(Predicate predicate) {
			if(predicate != null && predicate.addable())
				list().add(predicate);
		}
		
		List<Predicate> list() {
			if(list == null)
				list = new ArrayList<>();
			return list;
		}
		
		String buildWhere() {
			return buildFilter(Boolean.FALSE);
		}
		
		String buildHaving() {
			return buildFilter(Boolean.TRUE);
		}
		
		/**
		 * For example, the non-having expressions "a = :x" and "b = :y" give "WHERE", the
		 * Constant.SPACE separator, then "a = :x AND b = :y". If there are no expressions, an
		 * empty string is returned so callers can append the result unconditionally.
		 */
		String buildFilter(boolean having) {
			Set<String> expressions = getExpressions(having);
			if(expressions.isEmpty())
				return "";			
			return (having ? "HAVING" : "WHERE") + Constant.SPACE + expressions.stream().collect(Collectors.joining(" AND "));
		}
					
		/**
		 * The LinkedHashSet drops repeated expressions while keeping first-added order, so the
		 * same expression added twice is rendered once.
		 */
		Set<String> getExpressions(boolean having) {
			if(list == null)
				return Collections.emptySet();
			return new LinkedHashSet<>(
					list.stream()
					.filter(predicate -> predicate.havingEquals(having))
					.map(predicate -> predicate.expression)
					.toList()
			);
		}
		
		/**
		 * Parameters of both WHERE and HAVING predicates are bound, so the query text must declare
		 * every parameter name in the list.
		 */
		void setParameters(TypedQuery<?> query) {
			getParametersValues().entrySet().forEach(entry -> query.setParameter(entry.getKey(), entry.getValue()));
		}
		
		/**
		 * Collectors.toMap throws IllegalStateException when two predicates share a parameterName.
		 */
		Map<String,Object> getParametersValues(){
			return Optional.ofNullable(list).orElse(Collections.emptyList()).stream().collect(Collectors.toMap(predicate -> predicate.parameterName, predicate -> predicate.parameterValue));
		}
		
		/**
		 * Returns true as soon as one predicate's name is in names. An empty names collection or
		 * an empty list gives false.
		 */
		boolean hasOneOfNames(Collection<String> names) {
			if(Core.or(Core.isCollectionEmpty(names),Core.isCollectionEmpty(list)))
				return Boolean.FALSE;			
			for(Predicate predicate : list)
				if(names.contains(predicate.name) )
					return Boolean.TRUE;
			return Boolean.FALSE;
		}
		
		static boolean hasOneOfNames(Predicates predicates,Collection<String> names) {
			return predicates!=null && predicates.hasOneOfNames(names);
		}
	}
	
	@Getter @Setter @ToString @Accessors(fluent = true)
	static class Predicate {
		String name;
		String parameterName;
		Object parameterValue;
		String expression;
		boolean nullable;
		boolean having;
		
		// A null value is only kept when the predicate is marked nullable
		boolean addable() {
			return (parameterValue == null && nullable) || parameterValue != null;
		}
		
		/**
		 * This lets getExpressions split the same list into WHERE and HAVING parts.
		 */
		boolean havingEquals(boolean value) {
			return having == value;
		}
	}
}
