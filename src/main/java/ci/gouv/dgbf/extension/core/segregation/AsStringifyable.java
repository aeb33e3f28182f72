package ci.gouv.dgbf.extension.core.segregation;

/**
 * Implemented by the result classes that receive their representation as a string.
 */
public interface AsStringifyable {

	void setAsString(String asString);
}
