package com.altatix.sqlite

import java.nio.file.Path
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** An SQLite database file opened through Exposed. */
class SqliteDatabase(file: Path) {
    private val database = Database.connect("jdbc:sqlite:$file", driver = "org.sqlite.JDBC")

    /** Runs [block] in one transaction and returns its value. */
    fun <T> blocking(block: (JdbcTransaction) -> T): T = transaction(database) { block(this) }
}
