package ci.gouv.dgbf.extension.server.persistence;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds the parameters of one row, in order, to the prepared statement.
 */
public class StatementContainer {

	PreparedStatement statement;
	int index;

	public StatementContainer(PreparedStatement statement) {
		this.statement = statement;
	}

	public void prepare() {
		// Call before each row: the pre-increment makes the first setNext bind JDBC index 1.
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
