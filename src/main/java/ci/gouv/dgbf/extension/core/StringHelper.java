/*
 * CDI bean exposing Core's blank check, which is true for null, empty or whitespace-only text.
 */
package ci.gouv.dgbf.extension.core;

import jakarta.enterprise.context.ApplicationScoped;

@ApplicationScoped
public class StringHelper {

	public boolean isBlank(String string) {
		return Core.isStringBlank(string);
	}
}
