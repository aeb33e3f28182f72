package ci.gouv.dgbf.extension.core.segregation;

/**
 * Implemented by the caller's entities whose identifier is a string.
 */
public interface Identifiable {

	String getIdentifier();
}
