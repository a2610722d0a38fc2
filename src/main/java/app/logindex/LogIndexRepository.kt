package app.logindex

import com.altatix.logindexer.model.IndexedFile
import com.altatix.logindexer.model.LogTemplate
import com.altatix.logindexer.model.StoredTemplate
import com.altatix.sqlite.SqliteDatabase
import java.sql.ResultSet
import java.util.Locale
import org.jetbrains.exposed.v1.core.Op
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.count
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.inSubQuery
import org.jetbrains.exposed.v1.core.isNull
import org.jetbrains.exposed.v1.core.max
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.select

/** Queries and writes for the indexed log templates. */
internal class LogIndexRepository(private val database: SqliteDatabase) {
    /** Number of `log_words` rows stored under each of the given words; words without rows are absent. */
    fun countTemplatesByWord(words: Collection<String>): Map<String, Int> {
        // An empty input returns early, so no transaction is opened and no empty `IN ()` is built.
        if (words.isEmpty()) return emptyMap()
        return database.blocking { countTemplatesByWordInTx(words) }
    }

    /**
     * Template ids stored under each of [words], in the given order, as `(word, templateId)` pairs
     * capped at [limit] in total.
     */
    fun findTemplateIdsByWord(words: List<String>, limit: Int): List<Pair<String, Long>> {
        if (words.isEmpty()) return emptyList()
        return database.blocking { findTemplateIdsByWordInTx(words, limit) }
    }

    /** Resolves template ids to stored templates. */
    fun findTemplatesByIds(ids: Collection<Long>): List<StoredTemplate> {
        if (ids.isEmpty()) return emptyList()
        return database.blocking { tx -> loadTemplatesByIds(tx, ids) }
    }

    /** Loads every template of the given file paths, ordered by path and line. */
    fun findTemplatesByPaths(paths: Collection<String>): List<StoredTemplate> {
        if (paths.isEmpty()) return emptyList()
        return database.blocking { tx -> loadTemplatesByPaths(tx, paths) }
    }

    /** Indexed files that match the last segment of [path] as a module or package, up to [limit]. */
    fun findPackageFiles(path: String, limit: Int = 20): List<String> {
        // A path with no segments has no leaf, so nothing can match.
        val segments = SymbolPathMatcher.pathSegments(path)
        val leaf = segments.lastOrNull() ?: return emptyList()
        val callerParents = segments.dropLast(1)
        return database.blocking { tx ->
            findPackageFilesInTx(tx, caller = path, leaf = leaf, callerParents = callerParents, limit = limit)
        }
    }

    /** Reads the non-skipped indexed file rows for the given paths. */
    fun indexedFilesByPath(paths: Collection<String>): Map<String, IndexedFile> {
        if (paths.isEmpty()) return emptyMap()
        return database.blocking { loadIndexedFiles(paths) }
    }

    /**
     * Resolves [path] to candidate `files.path` values: the path itself, plus any non-skipped
     * indexed file whose path ends in `/<path>`. Returns empty when [path] is blank.
     */
    fun findFilesAtPath(path: String, limit: Int = 20): List<String> {
        if (path.isBlank()) return emptyList()
        return database.blocking { tx -> findFilesAtPathInTx(tx, path, limit) }
    }

    /** Escapes `%`, `_`, and `\` so they are treated literally inside a SQL `LIKE` pattern with `ESCAPE '\'`. */
    private fun escapeLike(value: String): String =
        value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    private fun wordInList(values: Collection<String>): Op<Boolean> = LogWordsTable.word inList values
    private fun wordEquals(value: String): Op<Boolean> = LogWordsTable.word eq value
    private fun pathInListNotSkipped(paths: Collection<String>): Op<Boolean> =
        (FileTable.path inList paths) and FileTable.skipped.isNull()
    /**
     * The value is ignored, and each element gets one bound "?".
     */
    private fun placeholder(value: String): CharSequence = "?"

    private fun countTemplatesByWordInTx(words: Collection<String>): Map<String, Int> {
        val templateCount = LogWordsTable.templateId.count()
        val query = LogWordsTable
            .select(LogWordsTable.word, templateCount)
            .where { wordInList(words) }
            .groupBy(LogWordsTable.word)
        return buildMap {
            for (row in query) put(row[LogWordsTable.word], row[templateCount].toInt())
        }
    }

    private fun findTemplateIdsByWordInTx(words: List<String>, limit: Int): List<Pair<String, Long>> = buildList {
        for (word in words) {
            // [limit] caps the combined total. If the first word yields 7 of 10, the next query
            // asks for only 3. A [limit] of zero or less returns nothing.
            if (size >= limit) break
            val query = LogWordsTable
                .select(LogWordsTable.templateId)
                .where { wordEquals(word) }
                .orderBy(LogWordsTable.templateId)
                .limit(limit - size)
            for (row in query) add(word to row[LogWordsTable.templateId])
        }
    }

    private fun loadTemplatesByIds(tx: JdbcTransaction, ids: Collection<Long>): List<StoredTemplate> = buildList {
        // Chunks of 500 keep the `IN` list bounded. The ids are inlined as numeric literals
        // instead of bound parameters.
        for (chunk in ids.chunked(500)) {
            addAll(
                SqliteJdbcHelper.query(
                    SqliteJdbcHelper.connection(tx),
                    "SELECT f.path, t.line, t.text, t.call, f.language FROM log_templates t JOIN files f ON f.id = t.file_id WHERE t.id IN (${chunk.joinToString(",")})",
                ) { r -> r.toStoredTemplate() },
            )
        }
    }

    private fun loadTemplatesByPaths(tx: JdbcTransaction, paths: Collection<String>): List<StoredTemplate> = buildList {
        // Each chunk is sorted on its own, so the output is ordered by path and line only within a
        // chunk of 500.
        for (chunk in paths.distinct().chunked(500)) {
            val placeholders = chunk.joinToString(",") { placeholder(it) }
            addAll(
                SqliteJdbcHelper.query(
                    SqliteJdbcHelper.connection(tx),
                    "SELECT f.path, t.line, t.text, t.call, f.language FROM log_templates t JOIN files f ON f.id = t.file_id WHERE f.path IN ($placeholders) ORDER BY f.path, t.line",
                    *chunk.toTypedArray(),
                ) { r -> r.toStoredTemplate() },
            )
        }
    }

    private fun findPackageFilesInTx(tx: JdbcTransaction, caller: String, leaf: String, callerParents: List<String>, limit: Int): List<String> {
        // An insertion-ordered set removes duplicates across both queries and keeps the file-name
        // matches ahead of the symbol matches.
        val candidates = linkedSetOf<String>()
        val escapedLeaf = escapeLike(leaf)
        // The rows are filtered afterwards by `SymbolPathMatcher.matchesSymbol`, so the query over-fetches
        // (`limit * 4`) to leave enough survivors. For the leaf "util", the patterns match
        // "src/util.py", "util.py" and "pkg/util/__init__.py". Shorter paths come first.
        SqliteJdbcHelper.query(
            SqliteJdbcHelper.connection(tx),
            "SELECT path, package FROM files WHERE skipped IS NULL AND " +
                "(path LIKE ? ESCAPE '\\' OR path LIKE ? ESCAPE '\\' OR path LIKE ? ESCAPE '\\') " +
                "ORDER BY length(path), path LIMIT ?",
            "%/$escapedLeaf.%", "$escapedLeaf.%", "%/$escapedLeaf/__init__.py", limit * 4,
        ) { r -> r.getString(1) to r.getString(2) }
            .forEach { (path, packageName) ->
                if (candidates.size < limit && SymbolPathMatcher.matchesSymbol(caller, path!!, packageName)) candidates += path
            }
        // This matches the leaf against non-callable symbol names, case-insensitively through
        // `Locale.ROOT`. The check compares the caller's parent segments with the directory
        // segments of each file path.
        SqliteJdbcHelper.query(
            SqliteJdbcHelper.connection(tx),
            "SELECT DISTINCT f.path, f.package FROM symbols s JOIN files f ON f.id = s.file_id WHERE f.skipped IS NULL AND s.name_lower = ? AND s.callable = 0 ORDER BY length(f.path), f.path LIMIT ?",
            leaf.lowercase(Locale.ROOT), limit * 4,
        ) { r -> r.getString(1) to r.getString(2) }
            .forEach { (path, packageName) ->
                if (candidates.size < limit && SymbolPathMatcher.matchesTail(callerParents, path!!.split('/').dropLast(1), packageName)) candidates += path
            }
        return candidates.toList()
    }

    /**
     * Rows with `skipped` set are left out, so such paths are absent from the map.
     */
    private fun loadIndexedFiles(paths: Collection<String>): Map<String, IndexedFile> = buildMap {
        FileTable.select(FileTable.path, FileTable.sizeBytes, FileTable.modifiedTime, FileTable.language, FileTable.hash)
            .where { pathInListNotSkipped(paths) }
            .forEach { row ->
                put(
                    row[FileTable.path],
                    IndexedFile(
                        path = row[FileTable.path],
                        language = row[FileTable.language],
                        size = row[FileTable.sizeBytes],
                        mtime = row[FileTable.modifiedTime],
                        hash = row[FileTable.hash],
                    ),
                )
            }
    }

    private fun findFilesAtPathInTx(tx: JdbcTransaction, path: String, limit: Int): List<String> {
        // The leading "/" anchors the match at a segment boundary. For "a/b.py", "src/a/b.py"
        // matches and "xa/b.py" does not.
        val suffixLike = "%/" + escapeLike(path)
        return SqliteJdbcHelper.query(
            SqliteJdbcHelper.connection(tx),
            "SELECT path FROM files " +
                "WHERE skipped IS NULL AND (path = ? OR path LIKE ? ESCAPE '\\') " +
                "ORDER BY length(path), path LIMIT ?",
            path, suffixLike, limit,
        ) { rs -> rs.getString(1) }
    }

    /**
     * The column indices follow the SELECT order shared by both template queries.
     */
    private fun ResultSet.toStoredTemplate(): StoredTemplate = StoredTemplate(
        path = getString(1),
        line = getInt(2),
        text = getString(3),
        call = getString(4),
        language = getString(5),
    )

    companion object {
        /**
         * Deletes every template and its `log_words` rows for the given file [ids], then inserts
         * fresh templates from [templatesByPath], in path order, with ids continuing after the
         * current maximum. Each template's `log_words` rows are the words returned by [wordsFor].
         *
         * [idOf] maps a path to its `files.id`, or `null` to skip that path's templates.
         */
        fun replaceTemplates(
            tx: JdbcTransaction,
            ids: Collection<Int>,
            templatesByPath: Map<String, List<LogTemplate>>,
            wordsFor: (path: String, template: LogTemplate) -> List<String>,
            idOf: (String) -> Int?,
        ) {
            // Delete every template for these files: `log_words` first by subquery on `template_id`,
            // then the templates.
            for (fileIdChunk in ids.distinct().chunked(500)) {
                // `log_words` must be cleared before the templates. Once the templates are
                // deleted, this subquery would find no ids and their word rows would stay behind.
                LogWordsTable.deleteWhere { LogWordsTable.templateId inSubQuery LogTemplatesTable.select(LogTemplatesTable.id).where { LogTemplatesTable.fileId inList fileIdChunk } }
                LogTemplatesTable.deleteWhere { LogTemplatesTable.fileId inList fileIdChunk }
            }

            // An empty table gives a null max, so ids start at 1. Otherwise they continue after
            // the highest remaining id: with max 41, the first new template gets 42. This runs
            // after the deletes, so ids freed by them are never reused while a higher id remains.
            var nextId = (LogTemplatesTable.select(LogTemplatesTable.id.max()).single()[LogTemplatesTable.id.max()] ?: 0L) + 1L
            val templateRows = buildList {
                // Sorting by path fixes the id order. Templates for "a.kt" always get lower ids
                // than those for "b.kt" in the same call.
                for ((path, templates) in templatesByPath.entries.sortedBy { it.key }) {
                    // Paths without a resolvable file id are skipped.
                    val fileId = idOf(path) ?: continue
                    templates.forEach { t ->
                        add(TemplateRow(id = nextId++, fileId = fileId, path = path, template = t))
                    }
                }
            }
            SqliteJdbcHelper.batchInsert(
                tx,
                LogTemplatesTable,
                listOf(LogTemplatesTable.id, LogTemplatesTable.fileId, LogTemplatesTable.line, LogTemplatesTable.text, LogTemplatesTable.call),
                templateRows,
                valuesOf = ::templateRowValues,
            )

            // Each template's words, keyed by the new template id.
            val wordRows = buildList {
                for (row in templateRows) {
                    wordsFor(row.path, row.template).forEach { add(row.id to it) }
                }
            }
            SqliteJdbcHelper.batchInsert(tx, LogWordsTable, listOf(LogWordsTable.word, LogWordsTable.templateId), wordRows, valuesOf = ::wordRowValues)
        }

        private class TemplateRow(val id: Long, val fileId: Int, val path: String, val template: LogTemplate)

        private fun templateRowValues(row: TemplateRow): Array<Any?> = arrayOf(
            row.id,
            row.fileId,
            row.template.line,
            row.template.text,
            row.template.call,
        )

        // The pair is `(templateId, word)`, but the columns are listed word first, so the values
        // are swapped here.
        private fun wordRowValues(pair: Pair<Long, String>): Array<Any?> = arrayOf(pair.second, pair.first)
    }
}
