package app.logindex

import org.jetbrains.exposed.v1.core.Table

/**
 * One row per source file: its root-relative `/`-separated path, declared package, language id,
 * size in bytes, modified time in milliseconds, content hash, and why it was not parsed, if so.
 */
internal object FileTable : Table("files") {
    val id = integer("id").autoIncrement()
    val path = text("path").uniqueIndex()
    val packageName = text("package").nullable()
    val language = varchar("language", 32)
    val sizeBytes = long("size")
    val modifiedTime = long("mtime")
    val hash = varchar("hash", 64)
    val skipped = text("skipped").nullable()
    override val primaryKey = PrimaryKey(id)
}
