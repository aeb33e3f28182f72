package ci.gouv.dgbf.extension.core.segregation;

/**
 * Implémentée par les entités de l'appelant dont l'identifiant est une chaîne.
 */
public interface Identifiable {

	String getIdentifier();
}
