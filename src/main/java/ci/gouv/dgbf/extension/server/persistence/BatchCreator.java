/*
 * Sends the items of dataCollection to one JDBC PreparedStatement in batches, with
 * statementConsumer binding each item's parameters. Fluent accessors set the connection, the SQL
 * or the table and columns, and the consumer before execute().
 */
package ci.gouv.dgbf.extension.server.persistence;

import ci.gouv.dgbf.extension.core.Core;
import ci.gouv.dgbf.extension.core.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter @Setter @Accessors(fluent=true)
public class BatchCreator<T> {
	
	Connection connection;
	String sql;
	Collection<T> dataCollection;
	int batchSize = 100;
	String tableName;
	List<String> columnsNames;
	BiConsumer<T,StatementContainer> statementConsumer;
	Logger logger = new Logger(getClass()).name("Exécution créateur par lot");
	
	public BatchCreator() {
		logger.setEnabledAtStart(false);
	}

	public void execute() throws SQLException {
		logger.logStarted("#données",dataCollection.size(),"taille lot",batchSize);
		try(var statement = connection.prepareStatement(buildSql(sql))) {
			var statementContainer = new StatementContainer(statement);
			var index = 0;
			for(var data : dataCollection) {
				statementContainer.prepare();
				statementConsumer.accept(data, statementContainer);
				statement.addBatch();
				index++;
				// index counts the rows already added: with 250 rows and batchSize 100, batches
				// run after rows 100 and 200, and the last 50 run after the loop.
				if(index % batchSize == 0)
					statement.executeBatch();
			}
			if(dataCollection.size() % batchSize != 0)
				statement.executeBatch();
		}
		logger.logTerminated();
	}
	
	String buildSql(String sql) {
		// A blank sql builds one placeholder per column: table T with columns a and b gives
		// "INSERT INTO T (a,b) VALUES (?,?)".
		if(Core.isStringBlank(sql)) {
			return "INSERT INTO %s (%s) VALUES (%s)".formatted(tableName,columnsNames.stream().collect(Collectors.joining(",")),columnsNames.stream().map(name -> "?").collect(Collectors.joining(",")));
		}
		return sql;
	}
}
