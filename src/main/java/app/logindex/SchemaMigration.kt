/*
 * Declares schema version 3 over the template and word tables and supplies an updater that gathers
 * templates file by file and writes them in one pass. Each register call extracts a file's
 * templates, caps them, and records them in concurrent maps: templates by path, language by path,
 * and word prefixes keyed by language id and template text. migrate must come after the register
 * calls, since it hands everything gathered to LogIndexRepository.replaceTemplates. That call
 * pulls each template's words back through wordsFor and its id through the registry.
 */
package app.logindex

import com.altatix.logindexer.model.LogTemplate
import com.altatix.sourceparser.Language
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction

/**
 * Log template and word index schema, see [LogTemplatesTable] and [LogWordsTable].
 */
internal object SchemaMigration : Migration {
    override val version: Int = 3

    override val tables: List<Table> = listOf(LogTemplatesTable, LogWordsTable)

    override fun createUpdater(): IndexUpdater = TemplateIndexer()

    private class TemplateIndexer : IndexUpdater {
        private val templatesByPath = ConcurrentHashMap<String, List<LogTemplate>>()
        private val prefixes = ConcurrentHashMap<Pair<String, String>, List<String>>()
        private val languages = ConcurrentHashMap<String, Language>()

        override fun register(path: String, language: Language, ast: ParseEvent) {
            val templates = LogTemplateExtractor.extractTemplates(language, ast)
            if (templates.isEmpty()) return
            // Keep at most 250 templates per file, log calls first.
            val capped = if (templates.size <= 250) {
                templates
            } else {
                // partition keeps source order within each group, so with 300 templates of which
                // 100 are log calls, all 100 log calls are kept, followed by the first 150 others.
                val (logCalls, others) = templates.partition { LogLevelMapper.isLogCall(it.call) }
                (logCalls + others).take(250)
            }
            // A language is recorded only for files that yielded templates, which is what wordsFor
            // looks up later.
            languages[path] = language
            // Precompute each template's indexable prefix once.
            for (template in capped) {
                val maxWords = if (LogLevelMapper.isLogCall(template.call)) {
                    MAX_PREFIX_WORDS_LOGCALL
                } else {
                    MAX_PREFIX_WORDS_STRING
                }
                // computeIfAbsent keeps the first prefix computed for a given language and text,
                // so the word cap in effect is the one from the first template seen with that
                // text.
                prefixes.computeIfAbsent(language.id to template.text) {
                    WordExtractor.extractFixedWords(template.text, language).take(maxWords)
                }
            }
            // Registering the same path again appends its templates to the earlier list instead of
            // replacing it.
            templatesByPath.merge(path, capped) { existing, added -> existing + added }
        }

        override fun migrate(transaction: JdbcTransaction, registry: TemplateRegistry) {
            LogIndexRepository.replaceTemplates(
                transaction,
                registry.scope(),
                templatesByPath,
                ::wordsFor,
                registry::id,
            )
        }

        // Returns the cached prefix when the path's language is known; both fallbacks extract
        // words without applying either word cap.
        private fun wordsFor(path: String, template: LogTemplate): List<String> {
            val language = languages[path] ?: return WordExtractor.extractFixedWords(template.text)
            return prefixes[language.id to template.text] ?: WordExtractor.extractFixedWords(template.text, language)
        }
    }

    // Caps on the number of indexed prefix words per template.
    private const val MAX_PREFIX_WORDS_LOGCALL = 64
    private const val MAX_PREFIX_WORDS_STRING = 24
}
