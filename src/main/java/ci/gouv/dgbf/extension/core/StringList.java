/*
 * Gathers validation messages, adding each one only when its condition holds, and joins them with
 * line breaks for reporting.
 */
package ci.gouv.dgbf.extension.core;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * List of messages added on condition.
 */
@Getter
public class StringList {

	List<String> list = new ArrayList<>();

	/**
	 * Every addIf method goes through here and returns this so that checks can be chained;
	 * duplicate messages are kept.
	 */
	public StringList addIfTrue(boolean condition,String message) {
		if(condition)
			list.add(message);
		return this;
	}

	public StringList addIfBlank(String value,String message) {
		return addIfTrue(Core.isStringBlank(value), message);
	}

	public StringList addIfNull(Object value,String message) {
		return addIfTrue(value == null, message);
	}

	public StringList addIfNotNull(Object value,String string) {
		return addIfTrue(value != null, string);
	}

	public boolean isListEmpty() {
		return list.isEmpty();
	}

	public String stringify() {
		// Messages are joined with newlines and none follows the last one; an empty list gives an
		// empty string.
		return String.join("\n", list);
	}
}
