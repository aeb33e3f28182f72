package ci.gouv.dgbf.extension.server.persistence;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Lie les paramètres d'une ligne, dans l'ordre, à la requête préparée.
 */
public class StatementContainer {

	PreparedStatement statement;
	int index;

	public StatementContainer(PreparedStatement statement) {
		this.statement = statement;
	}

	public void prepare() {
		index = 0;
	}

	public StatementContainer setNext(Object value) {
		try {
			statement.setObject(++index, value);
		} catch (SQLException exception) {
			throw new IllegalStateException(exception);
		}
		return this;
	}
}
