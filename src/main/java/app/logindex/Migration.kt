package app.logindex

import com.altatix.sourceparser.Language
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/** A versioned part of the index schema; a changed [version] rebuilds its [tables]. */
internal interface Migration {
    val version: Int
    val tables: List<Table>

    fun createUpdater(): IndexUpdater
}

/** Collects what parsed files hold, then writes it for the files in the registry's scope. */
internal interface IndexUpdater {
    fun register(path: String, language: Language, ast: ParseEvent)

    fun migrate(transaction: JdbcTransaction, registry: TemplateRegistry)
}

/** The files whose rows an index run replaces. */
internal interface TemplateRegistry {
    /** Ids of the files whose rows are being replaced. */
    fun scope(): Collection<Int>

    /** The `files.id` of [path], or null when it has no row. */
    fun id(path: String): Int?
}
