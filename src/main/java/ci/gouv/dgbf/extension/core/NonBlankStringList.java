/*
 * Collects strings but drops null, empty and whitespace-only ones; add returns this so that calls
 * can be chained.
 */
package ci.gouv.dgbf.extension.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * List that keeps only non-blank strings.
 */
@Getter
public class NonBlankStringList {

	List<String> strings = new ArrayList<>();

	public NonBlankStringList add(String string) {
		if(!Core.isStringBlank(string))
			strings.add(string);
		return this;
	}
}
