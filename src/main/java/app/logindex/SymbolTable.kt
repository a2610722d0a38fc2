package app.logindex

import org.jetbrains.exposed.v1.core.Table

/** Names declared in each file, lowercased; callable marks functions, the rest are types. */
internal object SymbolTable : Table("symbols") {
    val fileId = integer("file_id").index()
    val nameLower = varchar("name_lower", 256).index()
    val callable = bool("callable")
}
