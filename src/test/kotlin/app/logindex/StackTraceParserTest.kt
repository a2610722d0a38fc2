/*
 * StackTraceParser.parseStackFrames takes trace lines and returns each frame as its line index
 * paired with a StackFrame of file, line and, for Java, the package written as a path. Lines that
 * are not frames, and node internals, produce nothing. Python frames are collected apart and
 * appended last, innermost first.
 */
package app.logindex

import com.altatix.logindexer.model.StackFrame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StackTraceParserTest {
    @Test
    fun `java frames keep their package as a path`() {
        // The header at index 0 yields no frame. Class and method are dropped and the package's
        // dots become slashes. The app// loader prefix leaves no package, and the java.base/
        // module prefix is removed.
        val frames = StackTraceParser.parseStackFrames(
            listOf(
                "java.lang.IllegalStateException: boom",
                "\tat com.acme.billing.Billing.charge(Billing.java:42)",
                "\tat app//Main.main(Main.kt:7)",
                "\tat java.base/java.lang.Thread.run(Thread.java:840)",
            ),
        )
        assertEquals(
            listOf(
                1 to StackFrame("Billing.java", 42, "com/acme/billing"),
                2 to StackFrame("Main.kt", 7, ""),
                3 to StackFrame("Thread.java", 840, "java/lang"),
            ),
            frames,
        )
    }

    @Test
    fun `javascript, go and rust frames, node internals skipped`() {
        val frames = StackTraceParser.parseStackFrames(
            listOf(
                "    at handle (/srv/app/src/api.ts:12:5)",
                "    at file:///srv/app/index.mjs:3:1",
                "    at node:internal/main:10:3",
                "\t/home/u/proj/server.go:88 +0x1d",
                "thread 'main' panicked at src/main.rs:5:9:",
            ),
        )
        assertEquals(
            listOf(
                0 to StackFrame("/srv/app/src/api.ts", 12),
                1 to StackFrame("/srv/app/index.mjs", 3),
                3 to StackFrame("/home/u/proj/server.go", 88),
                4 to StackFrame("src/main.rs", 5),
            ),
            frames,
        )
    }

    @Test
    fun `python frames come last, innermost first, also inside a log line`() {
        // The Java frame is found even behind a timestamp and level. The two Python frames follow
        // it in reverse order of appearance, so job.py at index 3 comes before run.py at index 1.
        val frames = StackTraceParser.parseStackFrames(
            listOf(
                "Traceback (most recent call last):",
                "  File \"/app/run.py\", line 5, in <module>",
                "2024-01-15 10:30:15 ERROR   at com.acme.Job.run(Job.java:9)",
                "  File \"/app/job.py\", line 3, in run",
            ),
        )
        assertEquals(
            listOf(
                2 to StackFrame("Job.java", 9, "com/acme"),
                3 to StackFrame("/app/job.py", 3),
                1 to StackFrame("/app/run.py", 5),
            ),
            frames,
        )
    }
}
