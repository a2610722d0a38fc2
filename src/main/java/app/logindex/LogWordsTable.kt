/*
 * Links words to template ids, indexed both by template id alone and by the non-unique pair of
 * word and template id.
 */
package app.logindex

import org.jetbrains.exposed.v1.core.Table

internal object LogWordsTable : Table("log_words") {
    val word = varchar("word", 64)
    val templateId = long("template_id").index()

    init {
        index(false, word, templateId)
    }
}
