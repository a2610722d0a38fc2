/*
 * Drives runCommand end to end over a temporary source tree. Before each test, six source files
 * are written under the temp root and indexed. Each test then pipes log text into find as standard
 * input and compares the printed lines. A printed line has the form path:line, a hit kind, a
 * number, a confidence word and the source text. The last test checks exit codes for a missing
 * index, blank input and bad arguments.
 */
package app.logindex

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CommandTest {
    @TempDir
    lateinit var root: Path

    /**
     * out holds standard output split into lines with empty ones dropped, so a trailing newline
     * adds no extra entry; err stays whole so tests can search it for a phrase.
     */
    private class Result(val code: Int, val out: List<String>, val err: String)

    private fun run(vararg args: String, input: String = ""): Result {
        val out = ByteArrayOutputStream()
        val err = ByteArrayOutputStream()
        /**
         * Both streams are in-memory buffers that are read only after runCommand returns; the
         * returned exit code is kept beside them.
         */
        val code = runCommand(args.toList(), input.byteInputStream(), PrintStream(out, true), PrintStream(err, true))
        return Result(code, out.toString().lines().filter(String::isNotEmpty), err.toString())
    }

    /**
     * Extra options follow the root, so find sees them after its path argument, and the log text
     * reaches the command only through standard input.
     */
    private fun find(input: String, vararg options: String) = run("find", root.toString(), *options, input = input).out

    private fun write(path: String, text: String) {
        // Parent folders are created first because a fresh temp directory holds none of the nested
        // paths such as src/com/acme.
        Files.createDirectories(root.resolve(path).parent)
        Files.writeString(root.resolve(path), text)
    }

    private fun loader(className: String) =
        "package com.acme\n\nclass $className {\n    fun load(id: Int) {\n        log.info(\"Loading user \$id from cache\")\n    }\n}\n"

    @BeforeEach
    fun tree() {
        write("src/com/acme/Services.kt", loader("UserService"))
        write("src/com/acme/Cache.kt", loader("CacheWarmer"))
        write(
            "src/com/acme/Billing.java",
            "package com.acme;\n\nclass Billing {\n    void charge(int cents) {\n" +
                "        throw new IllegalArgumentException(\"negative amount \" + cents);\n    }\n\n" +
                "    void report(int rows) {\n        System.out.println(\"Report ready:\\nrows=\" + rows);\n    }\n}\n",
        )
        write("scripts/job.py", "def run(job):\n    print(\"starting job\", job, \"now\")\n    raise ValueError(\"job failed\")\n")
        write("ui/Handler.kt", "fun handle(ms: Int) {\n    println(\"request handled in \$ms ms\")\n}\n")
        write("api/Handler.kt", "fun handle(ms: Int) {\n    println(\"request handled in \$ms ms\")\n}\n")
        // On the first index run nothing is stored yet, so all six written files count as changed.
        assertEquals(listOf("Indexed 6 files: 6 changed, 0 removed"), run("index", root.toString()).out)
    }

    @Test
    fun `index refreshes only what changed`() {
        write("scripts/job.py", "print(\"job started\", 1, \"now\")\n")
        Files.delete(root.resolve("ui/Handler.kt"))
        // After one edit and one deletion, five files remain; only the edited job.py counts as
        // changed, and the deleted handler counts as removed.
        assertEquals(listOf("Indexed 5 files: 1 changed, 1 removed"), run("index", root.toString()).out)
    }

    @Test
    fun `a template with placeholders names its line`() {
        assertEquals(
            listOf("scripts/job.py:2  template  15  confident  starting job {job} now"),
            find("2024-01-15 10:30:15 INFO starting job 7 now\n"),
        )
    }

    @Test
    fun `the logger picks the file that declares its class`() {
        val lines = find("2024-01-15 10:30:15 INFO com.acme.UserService - Loading user 42 from cache")
        // With the logger name, Services.kt wins because it declares com.acme.UserService. Without
        // a logger, the two identical files tie and no hit is confident. --logger-file steers the
        // first hit to Cache.kt instead.
        assertEquals("src/com/acme/Services.kt:5  logger  22  confident  Loading user \$id from cache", lines.first())
        assertTrue(find("Loading user 42 from cache").none { "confident" in it })
        assertEquals("src/com/acme/Cache.kt:5", find("Loading user 42 from cache", "--logger-file", "src/com/acme/Cache.kt").first().substringBefore(' '))
    }

    @Test
    fun `stack frames after an error line point at the source line`() {
        val java = "2024-01-15 10:30:15 ERROR Unexpected failure\n" +
            "java.lang.IllegalArgumentException: negative amount -5\n" +
            "\tat com.acme.Billing.charge(Billing.java:5)\n\tat com.acme.Main.main(Main.java:3)\n"
        assertEquals(
            "src/com/acme/Billing.java:5  stack-frame  0  confident  throw new IllegalArgumentException(\"negative amount \" + cents);",
            find(java).first(),
        )
        val python = "Traceback (most recent call last):\n  File \"/home/ci/work/scripts/job.py\", line 3, in run\n" +
            "    raise ValueError(\"job failed\")\nValueError: job failed\n"
        assertEquals("scripts/job.py:3  stack-frame  0  confident  raise ValueError(\"job failed\")", find(python).first())
    }

    @Test
    fun `a multi-line template is matched with the following line`() {
        // The Java source holds an escaped backslash-n, so the template text shows it literally.
        // Both input lines are matched together, while the first line alone finds nothing.
        assertEquals(listOf("src/com/acme/Billing.java:9  template  19  confident  Report ready:\\nrows={rows}"), find("Report ready:\nrows=12\n"))
        assertEquals(listOf("No origin found"), find("Report ready:\n"))
    }

    @Test
    fun `run hints prefer the folder of the gradle task`() {
        // Without hints, api/Handler.kt comes first of the two identical handlers. A gradle task
        // under :ui run from the root moves ui/Handler.kt to the top as a confident module hit.
        assertEquals("api/Handler.kt:2", find("request handled in 5 ms").first().substringBefore(' '))
        assertEquals(
            "ui/Handler.kt:2  module  20  confident  request handled in \$ms ms",
            find("request handled in 5 ms", "--run", "gradle :ui:test", "--cwd", ".").first(),
        )
    }

    @Test
    fun `files changed or deleted after indexing are read again`() {
        write("scripts/job.py", "import os\n\ndef run(job):\n    print(\"starting job\", job, \"now\")\n")
        assertEquals(listOf("scripts/job.py:4  template  15  confident  starting job {job} now"), find("starting job 7 now"))
        Files.delete(root.resolve("scripts/job.py"))
        run("index", root.toString())
        assertEquals(listOf("No origin found"), find("starting job 7 now"))
    }

    @Test
    fun `find needs an index and some input`() {
        // Exit code 1 for a folder with no index and for blank input, which also prints a message;
        // code 2 for --at beyond the single input line and for index without a path.
        assertEquals(1, run("find", root.resolve("nowhere").toString(), input = "x").code)
        val empty = run("find", root.toString(), input = "\n")
        assertEquals(1, empty.code)
        assertTrue("No log lines" in empty.err)
        assertEquals(2, run("find", root.toString(), "--at", "3", input = "one line").code)
        assertEquals(2, run("index").code)
    }
}
