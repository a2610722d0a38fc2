/*
 * Defines log_templates: template text keyed by a long id, with an indexed file id, a line and an
 * optional call.
 */
package app.logindex

import org.jetbrains.exposed.v1.core.Table

internal object LogTemplatesTable : Table("log_templates") {
    val id = long("id")
    val fileId = integer("file_id").index()
    val line = integer("line")
    val text = text("text")
    val call = varchar("call", 100).nullable()
    override val primaryKey = PrimaryKey(id)
}
