/*
 * Shared constant values; only a single space is defined here.
 */
package ci.gouv.dgbf.extension.core;

public interface Constant {

	String SPACE = " ";
}
