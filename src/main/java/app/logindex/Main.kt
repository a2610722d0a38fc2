/*
 * Command-line entry point. `index ROOT` builds or refreshes the SQLite index at
 * ROOT/.logindex/index.db. `find ROOT` reads a log from standard input, picks one line and prints
 * each origin match on one line. Usage errors return exit code 2, a missing index or blank input
 * returns 1, and success returns 0.
 */
package app.logindex

import com.altatix.logindexer.model.OriginQuery
import com.altatix.logindexer.model.RunHints
import com.altatix.sqlite.SqliteDatabase
import java.io.InputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

private const val USAGE = """usage: logindex index ROOT
       logindex find ROOT [--at N] [--limit N] [--logger-file PATH] [--run "CMD ARGS..."] [--cwd DIR] [--family NAME] < LOG"""

private val FIND_OPTIONS = setOf("--at", "--limit", "--logger-file", "--run", "--cwd", "--family")

fun main(args: Array<String>) {
    exitProcess(runCommand(args.toList(), System.`in`, System.out, System.err))
}

/** Runs one command; returns the process exit code. */
internal fun runCommand(args: List<String>, input: InputStream, out: PrintStream, err: PrintStream): Int {
    val command = args.getOrNull(0)
    val root = args.getOrNull(1)?.let { Path.of(it).toAbsolutePath().normalize() }
    // Arguments after ROOT are taken as name/value pairs; an odd count leaves the last value null,
    // which is rejected below, and a repeated name keeps its later value.
    val options = args.drop(2).chunked(2).associate { it[0] to it.getOrNull(1) }
    // index accepts no options; find accepts only the names in FIND_OPTIONS, each with a value.
    if (root == null || command !in setOf("index", "find") || (command == "index" && options.isNotEmpty()) ||
        options.any { (name, value) -> name !in FIND_OPTIONS || value == null }
    ) {
        err.println(USAGE)
        return 2
    }
    val indexFile = root.resolve(".logindex/index.db")
    if (command == "index") {
        Files.createDirectories(indexFile.parent)
        val summary = Indexer(root, SqliteDatabase(indexFile)).run()
        out.println("Indexed ${summary.indexed} files: ${summary.changed} changed, ${summary.removed} removed")
        return 0
    }
    if (!Files.isRegularFile(indexFile)) {
        err.println("No index at $indexFile: run `logindex index $root` first")
        return 1
    }
    val lines = input.bufferedReader().readLines()
    if (lines.all(String::isBlank)) {
        err.println("No log lines on standard input")
        return 1
    }
    // --at defaults to 1; a non-numeric value becomes 0, which fails the range check and returns
    // 2.
    val at = options["--at"]?.let { it.toIntOrNull() ?: 0 } ?: 1
    if (at !in 1..lines.size) {
        err.println("--at must be a line number from 1 to ${lines.size}")
        return 2
    }
    // The command is split on whitespace with no quoting; --cwd and --family take effect only
    // together with --run.
    val hints = options["--run"]?.let { run ->
        RunHints.fromCommand(root, options["--cwd"], run.trim().split(Regex("\\s+")), options["--family"])
    } ?: RunHints.NONE
    val query = OriginQuery(
        line = lines[at - 1],
        before = lines.take(at - 1),
        after = lines.drop(at),
        hints = hints,
        loggerFile = options["--logger-file"],
    )
    val finder = OriginFinder(LogIndexRepository(SqliteDatabase(indexFile)), root)
    // --limit goes through toInt, so unlike --at, a non-numeric value ends the run with a
    // NumberFormatException.
    val matches = finder.findOrigins(options["--limit"]?.let { query.copy(limit = it.toInt()) } ?: query)
    if (matches.isEmpty()) out.println("No origin found")
    for (match in matches) {
        val confident = if (match.confident) "  confident" else ""
        // Newlines are escaped so each match prints as exactly one output line.
        val snippet = match.snippet.replace("\n", "\\n")
        out.println("${match.file}:${match.line}  ${match.matchedBy}  ${match.score}$confident  $snippet")
    }
    return 0
}
