/*
 * Feeds source text through Language.detect, SourceParser.parse and
 * LogTemplateExtractor.extractTemplates. It compares the resulting LogTemplate values: line,
 * template text and the name of the call that holds it. Concatenated values become {name}
 * placeholders, while a language's own template syntax is kept as written. Several arguments to
 * print-style calls are joined into one template. Script blocks in markup are parsed in their own
 * language with file-wide line numbers. A file whose language has no grammar makes parsing throw.
 */
package app.logindex

import com.altatix.logindexer.model.LogTemplate
import com.altatix.sourceparser.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LogTemplateExtractorTest {
    /**
     * Detection gets the source through a lambda so content can decide the language. The !! fails
     * the test on an unknown file. The parse callback may report a language other than the
     * detected one, which is why each template is paired with it.
     */
    private fun extract(path: String, source: String): List<Pair<Language, LogTemplate>> {
        val language = Language.detect(path) { source }!!
        val found = mutableListOf<Pair<Language, LogTemplate>>()
        SourceParser.parse(path, language, source) { parsed, event ->
            LogTemplateExtractor.extractTemplates(parsed, event).mapTo(found) { parsed to it }
        }
        return found
    }

    private fun templates(path: String, source: String) = extract(path, source).map { it.second }

    @Test
    fun `kotlin string templates, concatenation and trimMargin`() {
        // Each ${'$'} yields a literal dollar in the raw string, so the Kotlin source under test
        // contains real $id and ${db.name} templates.
        val source = """
            package com.acme

            class UserService {
                fun load(id: Int) {
                    log.info("Loading user ${'$'}id from ${'$'}{db.name}")
                    println("done loading " + id)
                    val text = ""${'"'}
                        |first line
                        |second line""${'"'}.trimMargin()
                }
            }
        """.trimIndent()
        // Kotlin $ templates stay as written, while concatenation with id turns into {id}. The
        // trimMargin literal has no enclosing call, so its name is null and its line is 7, where
        // the literal opens. Its text begins with the line break after the opening quotes.
        assertEquals(
            listOf(
                LogTemplate(5, "Loading user \$id from \${db.name}", "info"),
                LogTemplate(6, "done loading {id}", "println"),
                LogTemplate(7, "\nfirst line\nsecond line", null),
            ),
            templates("src/UserService.kt", source),
        )
    }

    @Test
    fun `dart concatenation, whose operator is a node of its own`() {
        // The dart print call gives a template whose expected name is null, unlike the print calls
        // in other languages below.
        assertEquals(
            listOf(LogTemplate(2, "loaded {count} items from disk", null)),
            templates("cache.dart", "void load(int count) {\n  print(\"loaded \" + count + \" items from disk\");\n}\n"),
        )
    }

    @Test
    fun `java logger call and exception message, no imports or annotations`() {
        val source = """
            package com.acme;
            import static com.acme.Text.WORDS;

            @Deprecated(reason = "kept for the old endpoint")
            class Billing {
                void charge(int cents) {
                    log.warn("Retrying charge {} of {}", cents,
                        3);
                    throw new IllegalStateException("negative amount " + cents);
                }
            }
        """.trimIndent()
        assertEquals(
            listOf(
                LogTemplate(7, "Retrying charge {} of {}", "warn"),
                LogTemplate(9, "negative amount {cents}", "IllegalStateException"),
            ),
            templates("Billing.java", source),
        )
    }

    /**
     * Python print arguments are joined with spaces around {job.id}, and the f-string placeholder
     * keeps its own braces.
     */
    @Test
    fun `print and console calls with several strings become one template`() {
        assertEquals(
            listOf(LogTemplate(2, "processing job {job.id} now", "print"), LogTemplate(3, "bad job {job.id}", "ValueError")),
            templates("job.py", "def work(job):\n    print(\"processing job\", job.id, \"now\")\n    raise ValueError(f\"bad job {job.id}\")\n"),
        )
        assertEquals(
            listOf(LogTemplate(2, "request from {req.ip} took {ms} ms", "log")),
            templates("api.js", "function handle(req) {\n  console.log(\"request from\", req.ip, \"took\", ms, \"ms\");\n}\n"),
        )
        // A first string that already has placeholders is a format string, not a message chain.
        assertEquals(
            listOf(LogTemplate(1, "user %s logged in", "log"), LogTemplate(1, "admin", "log")),
            templates("a.js", "console.log(\"user %s logged in\", \"admin\");"),
        )
    }

    @Test
    fun `go and c++ stream output`() {
        val go = "package main\n\nfunc Start(port int) {\n\tfmt.Println(\"starting server on\", port, \"now\")\n\tlog.Printf(\"listening on port %d\", port)\n}\n"
        // Println arguments are joined like print, while Printf keeps its %d format unchanged.
        assertEquals(
            listOf(LogTemplate(4, "starting server on {port} now", "Println"), LogTemplate(5, "listening on port %d", "Printf")),
            templates("main.go", go),
        )
        val cpp = "void start(int n) {\n  std::cout << \"engine started with \" << n << \" cylinders\" << std::endl;\n  LOG(WARNING) << \"low oil: \" << level;\n}\n"
        // The C++ stream chain ending in std::endl is named println, and the LOG(WARNING) stream
        // takes the lowercased level as its name.
        assertEquals(
            listOf(LogTemplate(2, "engine started with {n} cylinders", "println"), LogTemplate(3, "low oil: {level}", "warning")),
            templates("engine.cpp", cpp),
        )
    }

    @Test
    fun `script blocks of markup files are parsed in place, lines counted in the whole file`() {
        val html = "<html>\n<body>\n<p>Loading page</p>\n<script>\n  console.log(\"page loaded\", document.title, \"fine\");\n</script>\n</body>\n</html>\n"
        assertEquals(listOf(Language.JAVASCRIPT to LogTemplate(5, "page loaded {document.title} fine", "log")), extract("index.html", html))
        val vue = "<template>\n  <div>{{ msg }}</div>\n</template>\n<script lang=\"ts\">\nexport default {\n  mounted(): void {\n    console.warn(`mounted with \${this.msg} items`);\n  }\n}\n</script>\n"
        assertEquals(listOf(Language.TYPESCRIPT to LogTemplate(7, "mounted with \${this.msg} items", "warn")), extract("App.vue", vue))
    }

    @Test
    fun `a language without a grammar fails, naming it`() {
        // Groovy is detected, but parsing throws an IllegalArgumentException whose message names
        // the language.
        val error = assertThrows<IllegalArgumentException> { extract("build.groovy", "println 'hi there'") }
        assertTrue("Groovy" in error.message!!)
    }
}
