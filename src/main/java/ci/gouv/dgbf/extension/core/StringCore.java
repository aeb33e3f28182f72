/*
 * Static string helper; parenthesize wraps the text, so a null value gives (null).
 */
package ci.gouv.dgbf.extension.core;

public interface StringCore {

	static String parenthesize(String string) {
		return "(" + string + ")";
	}
}
