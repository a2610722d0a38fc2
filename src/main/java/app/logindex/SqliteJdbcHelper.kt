package app.logindex

import java.sql.Connection
import java.sql.ResultSet
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/** Plain JDBC for the queries and bulk writes that the Exposed DSL makes slow or awkward. */
internal object SqliteJdbcHelper {
    fun connection(tx: JdbcTransaction): Connection = tx.connection.connection as Connection

    /** Runs [sql] with [args] bound in order and maps each row with [mapper]. */
    fun <T> query(connection: Connection, sql: String, vararg args: Any?, mapper: (ResultSet) -> T): List<T> =
        connection.prepareStatement(sql).use { statement ->
            args.forEachIndexed { index, arg -> statement.setObject(index + 1, arg) }
            statement.executeQuery().use { rows -> buildList { while (rows.next()) add(mapper(rows)) } }
        }

    /** Inserts [rows] into [columns] of [table] with one prepared statement; [valuesOf] gives each row's values in column order. */
    fun <R> batchInsert(tx: JdbcTransaction, table: Table, columns: List<Column<*>>, rows: List<R>, valuesOf: (R) -> Array<Any?>) {
        if (rows.isEmpty()) return
        val sql = "INSERT INTO ${tx.identity(table)} (${columns.joinToString { tx.identity(it) }}) " +
            "VALUES (${columns.joinToString { "?" }})"
        connection(tx).prepareStatement(sql).use { statement ->
            for (row in rows) {
                valuesOf(row).forEachIndexed { index, value -> statement.setObject(index + 1, value) }
                statement.addBatch()
            }
            statement.executeBatch()
        }
    }
}
