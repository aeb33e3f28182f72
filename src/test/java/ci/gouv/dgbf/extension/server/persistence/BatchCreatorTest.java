/*
 * Checks BatchCreator against an H2 in-memory table. Rows are inserted in batches of three, either
 * from a table name and a list of columns or from an explicit INSERT statement. It also checks
 * that an empty collection inserts nothing.
 */
package ci.gouv.dgbf.extension.server.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class BatchCreatorTest {

	static List<Integer> numbers(int from,int to) {
		return IntStream.rangeClosed(from, to).boxed().toList();
	}

	static BatchCreator<Integer> creator(Connection connection,List<Integer> numbers) {
		// Each number binds two parameters in column order: c followed by the number, then ten
		// times the number, so 4 gives c4 and 40.
		return new BatchCreator<Integer>().connection(connection).dataCollection(numbers).batchSize(3)
				.statementConsumer((number,statement) -> statement.setNext("c" + number).setNext(number * 10));
	}

	static List<String> rows(Connection connection) throws SQLException {
		List<String> rows = new ArrayList<>();
		// Ordering by montant makes the row order stable, which the list assertions rely on.
		try(ResultSet resultSet = connection.createStatement().executeQuery("SELECT code,montant FROM ligne ORDER BY montant")) {
			while(resultSet.next())
				rows.add(resultSet.getString(1) + "=" + resultSet.getInt(2));
		}
		return rows;
	}

	@Test
	void execute() throws SQLException {
		// Named in-memory H2 database, which lives while this connection stays open.
		try(Connection connection = DriverManager.getConnection("jdbc:h2:mem:lot")) {
			connection.createStatement().execute("CREATE TABLE ligne (code VARCHAR(10), montant INT)");
			// Seven rows with a batch size of three go out as 3, 3 and 1, so the final partial
			// batch has to be sent too for all seven to appear.
			creator(connection, numbers(1, 7)).tableName("ligne").columnsNames(List.of("code", "montant")).execute();
			assertEquals(List.of("c1=10", "c2=20", "c3=30", "c4=40", "c5=50", "c6=60", "c7=70"), rows(connection));
			creator(connection, numbers(8, 13)).sql("INSERT INTO ligne (code,montant) VALUES (?,?)").execute();
			assertEquals(13, rows(connection).size());
			// In montant order, index 12 holds the largest row, 130, which comes from number 13.
			assertEquals("c13=130", rows(connection).get(12));
			// An empty collection sends nothing.
			creator(connection, List.of()).tableName("ligne").columnsNames(List.of("code", "montant")).execute();
			assertEquals(13, rows(connection).size());
		}
	}
}
