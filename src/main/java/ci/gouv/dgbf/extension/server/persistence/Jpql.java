/*
 * Builds fragments of JPQL queries as plain strings.
 */
package ci.gouv.dgbf.extension.server.persistence;

import java.util.Arrays;
import java.util.Collection;

public interface Jpql {

	static String or(Collection<String> expressions) {
		// No parentheses are added, so a caller mixing the result with AND has to wrap it; an
		// empty collection gives an empty string.
		return String.join(" OR ", expressions);
	}

	static String or(String...expressions) {
		return or(Arrays.asList(expressions));
	}

	/**
	 * For example "t.status = a.b.Status.DONE".
	 */
	static String tupleFieldNameEqualsTupleFieldName(String variableName,String fieldName,String otherVariableName,String otherFieldName) {
		// Produces variable.field = otherVariable.otherField, for example t.code = c.code.
		return String.format("%s.%s = %s.%s", variableName,fieldName,otherVariableName,otherFieldName);
	}
}
