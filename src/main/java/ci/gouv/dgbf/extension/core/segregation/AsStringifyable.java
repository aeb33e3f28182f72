package ci.gouv.dgbf.extension.core.segregation;

/**
 * Implémentée par les classes de résultat qui reçoivent leur représentation en chaîne.
 */
public interface AsStringifyable {

	void setAsString(String asString);
}
