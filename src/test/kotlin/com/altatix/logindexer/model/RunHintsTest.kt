/*
 * RunHints.fromCommand turns a run command into the folders to prefer, the file extensions of its
 * language family and whether the run is a test run. The command folder is kept only when it lies
 * under the root and is not the root itself.
 */
package com.altatix.logindexer.model

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RunHintsTest {
    private val root = Path.of("/repo")

    @Test
    fun `gradle task paths give folders under the command folder, most specific first`() {
        // :ui:test and :a:b:check become sub/ui and sub/a/b under the command folder sub, with sub
        // itself last. The gradle program brings the JVM extensions, and a test task marks a test
        // run.
        val hints = RunHints.fromCommand(root, "sub", listOf("./gradlew", ":ui:test", ":a:b:check"), null)
        assertEquals(listOf("sub/ui", "sub/a/b", "sub"), hints.folders)
        assertEquals(setOf("kt", "kts", "java", "scala", "groovy"), hints.extensions)
        assertEquals(true, hints.testRun)
    }

    @Test
    fun `family names the extensions, the program marks test runs`() {
        // pytest gives no folders, only py, and marks a test run. NODE in capitals is still
        // recognised as a family, and npm run build is not a test run.
        val pytest = RunHints.fromCommand(root, null, listOf("pytest", "-k", "slow"), null)
        assertEquals(RunHints(emptyList(), setOf("py"), testRun = true), pytest)
        val npm = RunHints.fromCommand(root, "web", listOf("npm", "run", "build"), "NODE")
        assertEquals(listOf("web"), npm.folders)
        assertEquals(false, npm.testRun)
        assertEquals(true, "vue" in npm.extensions)
        // An unknown family falls back to the program; gradle tasks still count with family python.
        assertEquals(setOf("go"), RunHints.fromCommand(root, null, listOf("go", "test", "./..."), "weird").extensions)
        // An empty command folder counts as none, so the gradle task folder ui stands alone.
        assertEquals(listOf("ui"), RunHints.fromCommand(root, "", listOf("gradlew", ":ui:test"), "python").folders)
    }

    @Test
    fun `a command folder outside the root or at the root is not used`() {
        // Paths outside the root and the root itself give no folder, while /repo/api/../api is
        // normalised to api. jest still marks a test run when passed to node as an argument.
        assertEquals(emptyList<String>(), RunHints.fromCommand(root, "../other", listOf("make"), null).folders)
        assertEquals(emptyList<String>(), RunHints.fromCommand(root, "/repo2/x", listOf("make"), null).folders)
        assertEquals(emptyList<String>(), RunHints.fromCommand(root, ".", listOf("make"), null).folders)
        assertEquals(listOf("api"), RunHints.fromCommand(root, "/repo/api/../api", listOf("bin/jest"), null).folders)
        assertEquals(true, RunHints.fromCommand(root, null, listOf("node", "bin/jest"), null).testRun)
    }
}
