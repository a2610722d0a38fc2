/*
 * Walks the source tree, detects each file's language, and compares its size and modified time
 * with the stored files row to decide whether to read it again. Changed files are hashed, and
 * those whose content differs are parsed in parallel. Parsing feeds declared names into a shared
 * map and parse events into the migration's updater. All writes then happen inside one
 * database.blocking call. That call rebuilds the migration tables when the stored version differs,
 * deletes the rows of vanished files and upserts files rows. It then replaces symbols for the
 * affected ids and lets the updater write its own tables for the same scope.
 */
package app.logindex

import com.altatix.sourceparser.Language
import com.altatix.sqlite.SqliteDatabase
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.deleteAll
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update

/** The version of [Migration] whose tables the index holds. */
internal object SchemaVersionTable : Table("schema_version") {
    /**
     * run expects exactly one row; with zero rows or several, singleOrNull gives null and the
     * index is rebuilt.
     */
    val version = integer("version")
}

/**
 * Builds or refreshes the index of the source tree at [root]: one `files` row per source file,
 * its declared symbols, and what [migration]'s updater extracts from it.
 */
internal class Indexer(
    private val root: Path,
    private val database: SqliteDatabase,
    private val migration: Migration = SchemaMigration,
) {
    /**
     * indexed counts every file with a detected language, unchanged ones included; changed counts
     * files that were parsed; removed counts known paths that were not seen this run.
     */
    data class Summary(val indexed: Int, val changed: Int, val removed: Int)

    /**
     * parsed is false when only size or modified time moved but the hash matched: the files row is
     * rewritten, but its symbols and updater rows are kept.
     */
    private class FileRow(
        val path: String,
        val packageName: String?,
        val language: String,
        val size: Long,
        val mtime: Long,
        val hash: String,
        val skipped: String?,
        val parsed: Boolean,
    )

    fun run(): Summary {
        val rebuild = database.blocking {
            // The tables are created before they are read, so a fresh database passes the queries
            // below.
            SchemaUtils.create(FileTable, SymbolTable, SchemaVersionTable)
            // A rebuild disables both the size/time shortcut and the same-hash shortcut below, so
            // every file is read and parsed again.
            SchemaVersionTable.selectAll().singleOrNull()?.get(SchemaVersionTable.version) != migration.version
        }
        /**
         * A snapshot of all stored rows, keyed by path, read once before the parallel work starts;
         * its keys are the candidates for removal.
         */
        val known = database.blocking { FileTable.selectAll().associateBy { it[FileTable.path] } }
        val updater = migration.createUpdater()
        val symbols = ConcurrentHashMap<String, List<Pair<String, Boolean>>>()
        val seen = ConcurrentHashMap.newKeySet<String>()
        // Files are read and parsed in parallel; the updater collects into concurrent maps.
        val rows = sourceFiles().parallelStream().map { file ->
            val path = root.relativize(file).joinToString("/")
            // The content supplier reads only the first 256 bytes, and Language.detect calls it
            // only for names without an extension. A file with no detected language is not marked
            // seen, so a row it had before ends up in removed.
            val language = Language.detect(path) { String(Files.newInputStream(file).use { it.readNBytes(256) }) }
                ?: return@map null
            seen += path
            val attrs = Files.readAttributes(file, BasicFileAttributes::class.java)
            val old = known[path]
            val mtime = attrs.lastModifiedTime().toMillis()
            // Same size and modified time: the file is counted as seen but yields no row, so its
            // stored rows are left untouched.
            if (!rebuild && old != null && old[FileTable.sizeBytes] == attrs.size() && old[FileTable.modifiedTime] == mtime) return@map null
            val bytes = Files.readAllBytes(file)
            val hash = Hashing.hash(bytes)
            val text = String(bytes, Charsets.UTF_8)
            // Only the size or modified time moved: the stored rows stay and the file is not parsed.
            val sameContent = !rebuild && old != null && old[FileTable.hash] == hash
            // parse returns null on success or an error text; unchanged content keeps the earlier
            // skipped reason.
            val skipped = if (sameContent) old!![FileTable.skipped] else parse(path, language, text, updater, symbols)
            FileRow(path, packageOf(language, text), language.id, attrs.size(), mtime, hash, skipped, !sameContent)
        }.toList().filterNotNull()
        /**
         * For example, known {a.kt, b.kt} and seen {a.kt} give removed {b.kt}.
         */
        val removed = known.keys - seen
        database.blocking { tx ->
            if (rebuild) {
                // On a rebuild the migration's tables are emptied and the version row is replaced
                // before any file row is written.
                SchemaUtils.drop(*migration.tables.toTypedArray())
                SchemaUtils.create(*migration.tables.toTypedArray())
                SchemaVersionTable.deleteAll()
                SchemaVersionTable.insert { it[version] = migration.version }
            }
            // Read after the rebuild and kept mutable: removed paths are taken out and new inserts
            // are added, so later lookups by path (symbols, registry.id) find fresh ids.
            val ids = FileTable.select(FileTable.id, FileTable.path).associate { it[FileTable.path] to it[FileTable.id] }.toMutableMap()
            // remove returns the id and drops the path; a removed path with no row yields null and
            // is skipped.
            val removedIds = removed.mapNotNull(ids::remove)
            // Chunks of 500 keep each IN list to at most 500 bound values.
            for (chunk in removedIds.chunked(500)) FileTable.deleteWhere { FileTable.id inList chunk }
            for (row in rows) {
                val id = ids[row.path]
                if (id == null) {
                    ids[row.path] = FileTable.insert { fill(it, row) }[FileTable.id]
                } else {
                    FileTable.update({ FileTable.id eq id }) { fill(it, row) }
                }
            }
            // Removed ids plus the ids of parsed files. Same-content files are left out, so their
            // symbols and updater rows survive. getValue cannot fail because every row was
            // upserted above.
            val scope = removedIds + rows.filter { it.parsed }.map { ids.getValue(it.path) }
            // The old symbols of the scope go first, so a reparsed file's names replace its
            // previous ones instead of being added twice.
            for (chunk in scope.chunked(500)) SymbolTable.deleteWhere { SymbolTable.fileId inList chunk }
            // symbols only has entries for files that parsed without error, and each of those
            // paths now has an id.
            val symbolRows = symbols.flatMap { (path, names) -> names.map { Triple(ids.getValue(path), it.first, it.second) } }
            SqliteJdbcHelper.batchInsert(tx, SymbolTable, listOf(SymbolTable.fileId, SymbolTable.nameLower, SymbolTable.callable), symbolRows) {
                arrayOf(it.first, it.second, it.third)
            }
            // The updater writes inside the same blocking call and uses the same scope; id returns
            // null for paths with no files row.
            updater.migrate(tx, object : TemplateRegistry {
                override fun scope(): Collection<Int> = scope

                override fun id(path: String): Int? = ids[path]
            })
        }
        return Summary(seen.size, rows.count { it.parsed }, removed.size)
    }

    /** Parses [text] into [updater] and [symbols]; returns why the file was skipped, or null. */
    private fun parse(
        path: String,
        language: Language,
        text: String,
        updater: IndexUpdater,
        symbols: MutableMap<String, List<Pair<String, Boolean>>>,
    ): String? = try {
        // Collected per file across all events. For a markup file the handler runs once per script
        // block, so the names of every block gather here.
        val declared = mutableListOf<Pair<String, Boolean>>()
        SourceParser.parse(path, language, text) { parsedLanguage, event ->
            updater.register(path, parsedLanguage, event)
            for (node in event.root.descendants) {
                // A node whose type is in neither set is skipped; one whose type is in types is
                // stored with callable false.
                val callable = node.type in parsedLanguage.functions
                if (!callable && node.type !in parsedLanguage.types) continue
                // The grammar's name field is tried first, then the first direct child with a
                // NAME_TYPES type; declarations with neither, such as anonymous functions, are
                // skipped.
                val name = node.childByField("name") ?: node.children.firstOrNull { it.type in NAME_TYPES } ?: continue
                declared += event.textOf(name).lowercase() to callable
            }
        }
        // distinct merges repeated (name, callable) pairs; the same name as both a function and a
        // type stays as two entries. On failure nothing is stored here, though events handed to
        // the updater before the exception stay registered.
        symbols[path] = declared.distinct()
        null
    } catch (error: Exception) {
        "${error::class.simpleName}: ${error.message}"
    }

    /**
     * Writes every column but id, so the same filler serves both insert and update.
     */
    private fun fill(statement: UpdateBuilder<*>, row: FileRow) {
        statement[FileTable.path] = row.path
        statement[FileTable.packageName] = row.packageName
        statement[FileTable.language] = row.language
        statement[FileTable.sizeBytes] = row.size
        statement[FileTable.modifiedTime] = row.mtime
        statement[FileTable.hash] = row.hash
        statement[FileTable.skipped] = row.skipped
    }

    /** Regular files under [root], leaving out names that start with `.` and `node_modules`. */
    private fun sourceFiles(): List<Path> {
        val files = mutableListOf<Path>()
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            // The root itself is exempt, so a root whose name starts with `.` is still walked.
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult =
                if (dir != root && isHidden(dir)) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // walkFileTree does not follow links by default, so a symbolic link is not a
                // regular file here and is left out.
                if (attrs.isRegularFile && !isHidden(file)) files.add(file)
                return FileVisitResult.CONTINUE
            }

            // Files or directories that cannot be read are passed over instead of ending the walk.
            override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult = FileVisitResult.CONTINUE
        })
        // The sorted order is kept by the parallel stream's toList, so rows are written in path
        // order.
        return files.sorted()
    }

    /**
     * Only the last name element is tested, so a file called node_modules is left out too.
     */
    private fun isHidden(path: Path): Boolean =
        path.fileName.toString().let { it.startsWith(".") || it == "node_modules" }

    /** The package or namespace that a Kotlin, Java, Scala, Go, C# or PHP file declares. */
    private fun packageOf(language: Language, text: String): String? =
        if (language in PACKAGE_LANGUAGES) PACKAGE.find(text)?.groupValues?.get(1) else null

    private companion object {
        val PACKAGE_LANGUAGES = setOf(Language.KOTLIN, Language.JAVA, Language.SCALA, Language.GO, Language.CSHARP, Language.PHP)
        /**
         * Multiline, so the first line that starts with package or namespace wins. For example,
         * "package app.logindex" gives "app.logindex" and "namespace App\Http;" gives "App\Http".
         */
        val PACKAGE = Regex("""^\s*(?:package|namespace)\s+([\w.\\]+)""", RegexOption.MULTILINE)

        /** Node types that hold a declaration's name where the grammar gives it no `name` field. */
        val NAME_TYPES = setOf("identifier", "simple_identifier", "type_identifier", "constant", "name", "word")
    }
}
