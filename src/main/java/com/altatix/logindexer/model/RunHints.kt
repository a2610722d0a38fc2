package com.altatix.logindexer.model

import java.nio.file.Path

/**
 * Optional context about the build/test run that produced a log.
 *  - [folders]: repo-relative directories likely involved in the run, most specific
 *    first (gradle `:ui:test` → `ui`).
 *  - [extensions]: file extensions (no dot) for the run's ecosystem; empty when unknown.
 *  - [testRun]: the run looks like a test run (pytest/jest/`gradle test`/…).
 */
data class RunHints(
    val folders: List<String> = emptyList(),
    val extensions: Set<String> = emptySet(),
    val testRun: Boolean = false,
) {
    companion object {
        val NONE = RunHints()

        private val JVM = setOf("kt", "kts", "java", "scala", "groovy")
        private val RUBY = setOf("rb", "rake", "erb")
        private val JS = setOf("ts", "tsx", "mts", "cts", "js", "jsx", "mjs", "cjs", "vue", "svelte", "html")
        private val C_CPP = setOf(
            "c", "h", "cc", "cpp", "cxx", "c++", "hpp", "hh", "hxx", "h++", "ipp", "tpp", "m", "mm",
        )

        /** Family/tool name → file extensions to walk. */
        private val FAMILIES: Map<String, Set<String>> = mapOf(
            "gradle" to JVM, "maven" to JVM, "jvm" to JVM, "java" to JVM, "kotlin" to JVM,
            "node" to JS, "npm" to JS, "pnpm" to JS, "yarn" to JS, "bun" to JS, "deno" to JS,
            "python" to setOf("py"), "uv" to setOf("py"), "poetry" to setOf("py"),
            "go" to setOf("go"), "cargo" to setOf("rs"), "swift" to setOf("swift"),
            "c" to C_CPP, "cpp" to C_CPP, "cmake" to C_CPP, "clang" to C_CPP, "gcc" to C_CPP,
            "php" to setOf("php"), "ruby" to RUBY,
            "sbt" to JVM, "mill" to JVM,
        )

        /** Known test-runner program names (a first argument among these marks a test run). */
        private val TEST_PROGRAMS = setOf("pytest", "rspec", "jest", "vitest", "ctest", "phpunit")

        /** Build/toolchain program names → family (used when no known family is given). */
        private val PROGRAMS = mapOf(
            "gradle" to "gradle", "gradlew" to "gradle", "gradlew.bat" to "gradle",
            "mvn" to "maven", "mvnw" to "maven",
            "java" to "jvm", "kotlin" to "jvm",
            "node" to "node", "npm" to "node", "npx" to "node", "pnpm" to "node",
            "yarn" to "node", "bun" to "node", "deno" to "node",
            "tsx" to "node", "ts-node" to "node", "vitest" to "node", "jest" to "node",
            "python" to "python", "python3" to "python", "uv" to "python", "poetry" to "python",
            "pytest" to "python",
            "go" to "go", "cargo" to "cargo", "swift" to "swift", "xcodebuild" to "swift",
            "cmake" to "cmake", "ctest" to "cmake", "clang" to "clang", "clang++" to "clang",
            "gcc" to "gcc", "g++" to "gcc",
            "php" to "php", "composer" to "php", "phpunit" to "php",
            "ruby" to "ruby", "bundle" to "ruby", "rake" to "ruby", "rails" to "ruby", "rspec" to "ruby",
            "sbt" to "sbt", "scala" to "jvm", "scala-cli" to "jvm", "mill" to "mill",
        )

        /** Gradle task path such as `:ui:test`; group 1 is the path without the leading colon. */
        private val GRADLE_PATH = Regex("""^:?([\w.-]+(?::[\w.-]+)+)$""")

        /**
         * Build hints for the project [root]. [cwd] is resolved against [root] and, if it
         * stays inside it, used as the base folder; [args] are the program and its arguments;
         * [family] optionally names the ecosystem.
         */
        fun fromCommand(root: Path, cwd: String?, args: List<String>, family: String?): RunHints {
            val folders = mutableListOf<String>()
            // A blank or missing cwd yields no base folder, so Gradle paths below are added
            // without a prefix.
            val baseFolder = cwd?.takeIf { it.isNotBlank() }?.let { toRelativePath(root, it) }
            val tool =
                args.firstOrNull()?.substringAfterLast('/')?.substringAfterLast('\\')?.lowercase()
            val tokenFamily = tool?.let { PROGRAMS[it] }
            // An explicit family is used only if FAMILIES knows it; otherwise the family comes
            // from the program name.
            val detectedFamily = family?.lowercase()?.takeIf { it in FAMILIES } ?: tokenFamily
            // Either source makes this a Gradle run, so "gradlew" with family "python" still has
            // its task paths parsed.
            val isGradle = detectedFamily == "gradle" || tokenFamily == "gradle"

            // gradle :ui:test → <baseFolder>/ui, then the base folder itself (least specific).
            if (isGradle) {
                // The regex needs at least two segments and dropLast removes the task name:
                // ":a:b:test" gives "a/b", and with base folder "sub" the folder is "sub/a/b".
                args.drop(1)
                    .mapNotNull { GRADLE_PATH.matchEntire(it)?.groupValues?.get(1) }
                    .map { path -> path.split(':').dropLast(1).joinToString("/") }
                    .filter { it.isNotEmpty() }
                    .forEach { folders += listOfNotNull(baseFolder, it).joinToString("/") }
            }
            // The base folder goes after the task folders, so it is the least specific entry.
            baseFolder?.let { folders += it }

            // Test run: the tool is a test program (pytest/rspec/jest/vitest/ctest/phpunit)
            // or an argument is a test word ("test","check",":ui:test","go test",…).
            val testRun = tool in TEST_PROGRAMS || args.drop(1).any { a ->
                val t = a.substringAfterLast(':').lowercase()
                // Only the part after the last ':' counts, so ":ui:test" matches "test". A path
                // argument such as "bin/jest" also matches.
                t in TEST_WORDS || t.substringAfterLast('/').substringAfterLast('\\') in TEST_PROGRAMS
            }

            // distinct() keeps the first occurrence, so the most-specific-first order is
            // preserved.
            return RunHints(
                folders = folders.distinct(),
                extensions = detectedFamily?.let { FAMILIES[it] } ?: emptySet(),
                testRun = testRun,
            )
        }

        /** A test task word. */
        private val TEST_WORDS = setOf("test", "check", "spec", "unittest")

        /** [path] as a normalized, project-relative path, or null if it escapes the root or is the root itself. */
        private fun toRelativePath(root: Path, path: String): String? {
            // An absolute path replaces the root when resolved; normalize() folds "..", so
            // "../x" ends up outside the root and is rejected below.
            val normalized = root.resolve(path).normalize()
            val base = root.normalize()
            return when {
                // startsWith compares whole path components, so a sibling like "/repo2" does not
                // count as inside "/repo". If the path resolves to the root itself, relativize
                // gives "" and the result is null.
                !normalized.startsWith(base) -> null
                else -> base.relativize(normalized).toString().replace('\\', '/')
                    .takeIf { it.isNotEmpty() }
            }
        }
    }
}
