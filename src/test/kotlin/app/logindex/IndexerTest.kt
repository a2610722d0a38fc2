/*
 * Runs Indexer directly over a temp tree and inspects the SQLite index both through
 * LogIndexRepository and by reading FileTable rows. The Summary values compared read as files
 * indexed, changed and removed, as the cases below trace. The tests cover a first run, repeated
 * runs that react to mtime, content and deletion, and a schema version change that forces every
 * file to be rebuilt.
 */
package app.logindex

import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IndexerTest {
    @TempDir
    lateinit var root: Path

    private val database by lazy { SqliteDatabase(root.resolve("index.db")) }
    private val repository by lazy { LogIndexRepository(database) }

    private fun write(path: String, text: String) {
        Files.createDirectories(root.resolve(path).parent)
        Files.writeString(root.resolve(path), text)
    }

    /**
     * The migration is a parameter so a test can pass a copy with another version and watch the
     * indexer rebuild.
     */
    private fun index(migration: Migration = SchemaMigration) = Indexer(root, database, migration).run()

    private fun texts(path: String) = repository.findTemplatesByPaths(listOf(path)).map { it.text }

    /**
     * Each path maps to its language, package name and skip reason, in that order, so one map
     * comparison checks all three columns.
     */
    private fun fileRows() = database.blocking {
        FileTable.selectAll().associate { it[FileTable.path] to listOf(it[FileTable.language], it[FileTable.packageName], it[FileTable.skipped]) }
    }

    /**
     * Of these six files, only three get rows. node_modules and .cache are left out, and notes.txt
     * is not source. tools/deploy has no extension but is taken as Python by its shebang.
     * build.groovy is kept with a skip reason.
     */
    private fun tree() {
        write("src/com/acme/Services.kt", "package com.acme\n\nclass UserService {\n    fun load(id: Int) { log.info(\"Loading user \$id now\") }\n}\n")
        write("tools/deploy", "#!/usr/bin/env python3\nprint(\"deploying release\", tag, \"now\")\n")
        write("build.groovy", "println 'building the project'")
        write("node_modules/lib/index.js", "console.log('vendored code', 1, 'here')")
        write(".cache/x.js", "console.log('cached code', 1, 'here')")
        write("notes.txt", "not source")
    }

    @Test
    fun `indexes source files with language, package, symbols and skipped reason`() {
        tree()
        assertEquals(Indexer.Summary(3, 3, 0), index())
        assertEquals(
            mapOf(
                "build.groovy" to listOf("Groovy", null, "IllegalArgumentException: No tree-sitter grammar for Groovy"),
                "src/com/acme/Services.kt" to listOf("Kotlin", "com.acme", null),
                "tools/deploy" to listOf("Python", null, null),
            ),
            fileRows(),
        )
        assertEquals(listOf("Loading user \$id now"), texts("src/com/acme/Services.kt"))
        assertEquals(listOf("deploying release {tag} now"), texts("tools/deploy"))
        // The logger's class is declared in a file of another name.
        assertEquals(listOf("src/com/acme/Services.kt"), repository.findPackageFiles("com.acme.UserService"))
        assertEquals(emptyList<String>(), repository.findPackageFiles("org.other.UserService"))
    }

    @Test
    fun `a second run keeps unchanged files, re-parses changed ones and drops removed ones`() {
        tree()
        index()
        val services = root.resolve("src/com/acme/Services.kt")
        // Only the mtime moves, by 5000 ms, with the content unchanged. The file does not count as
        // changed, yet the stored mtime follows the new value.
        Files.setLastModifiedTime(services, FileTime.fromMillis(Files.getLastModifiedTime(services).toMillis() + 5000))
        assertEquals(Indexer.Summary(3, 0, 0), index())
        assertEquals(Files.getLastModifiedTime(services).toMillis(), repository.indexedFilesByPath(listOf("src/com/acme/Services.kt")).values.single().mtime)

        // New content replaces the class and log call, and one file is deleted, giving 2 files, 1
        // changed and 1 removed. The old class name and template words must vanish with it.
        write("src/com/acme/Services.kt", "package com.acme\n\nclass AccountService {\n    fun load() { log.info(\"Account loaded fine\") }\n}\n")
        Files.delete(root.resolve("tools/deploy"))
        assertEquals(Indexer.Summary(2, 1, 1), index())
        assertEquals(listOf("Account loaded fine"), texts("src/com/acme/Services.kt"))
        assertEquals(emptyList<String>(), texts("tools/deploy"))
        assertEquals(emptyList<String>(), repository.findPackageFiles("com.acme.UserService"))
        assertEquals(listOf("src/com/acme/Services.kt"), repository.findPackageFiles("com.acme.AccountService"))
        assertEquals(setOf("build.groovy", "src/com/acme/Services.kt"), fileRows().keys)
        // The words of the replaced template are gone with it.
        assertEquals(emptyMap<String, Int>(), repository.countTemplatesByWord(listOf("loading", "deploying")))
        assertEquals(mapOf("account" to 1), repository.countTemplatesByWord(listOf("account")))
    }

    @Test
    fun `a changed schema version rebuilds the templates of every file`() {
        tree()
        index()
        // Delegation copies SchemaMigration and raises only the version. The first run under it
        // rebuilds all three files, a second run under it changes nothing, and going back to the
        // real version rebuilds again.
        val next = object : Migration by SchemaMigration {
            override val version = SchemaMigration.version + 1
        }
        assertEquals(Indexer.Summary(3, 3, 0), index(next))
        assertEquals(listOf("Loading user \$id now"), texts("src/com/acme/Services.kt"))
        assertEquals(Indexer.Summary(3, 0, 0), index(next))
        assertEquals(Indexer.Summary(3, 3, 0), index())
    }
}
