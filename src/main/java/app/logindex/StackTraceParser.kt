/*
 * Finds stack-trace frames in log lines and pairs each with the index of the line it came from.
 * Each candidate text is tested against Java, Python, JavaScript, Go and Rust frame patterns in
 * that order, and the first match ends the search for that line, so a line yields at most one
 * frame. Python frames are held apart and appended reversed, since Python tracebacks print the
 * most recent call last.
 */
package app.logindex

import com.altatix.logindexer.model.StackFrame
import com.altatix.logindexer.parse.LogLine

object StackTraceParser {
    private val javaFrameRegex =
        Regex("""^\s*at\s+(?:[\w.$-]+/+)?([\w$.<>]+)\.[\w$<>-]+\(([\w$.-]+\.\w+):(\d+)\)""")
    private val jsFrameRegex =
        Regex("""^\s*at\s+(?:.*?\()?(?:file://)?([^\s():]+?\.[A-Za-z]{1,5}):(\d+):\d+\)?\s*$""")
    private val pythonFrameRegex =
        Regex("""^\s*File "([^"]+)", line (\d+)""")
    private val goFrameRegex =
        Regex("""^\s*(/?[^\s:]+\.go):(\d+)(?:\s+\+0x[0-9a-f]+)?\s*$""")
    private val rustFrameRegex =
        Regex("""(?:panicked\s+at\s+|^\s*at\s+)'?([^\s':()]+\.rs):(\d+)(?::\d+)?'?""")

    fun parseStackFrames(lines: List<String>): List<Pair<Int, StackFrame>> {
        val frames = mutableListOf<Pair<Int, StackFrame>>()
        val pythonByLine = mutableListOf<Pair<Int, StackFrame>>()

        // Group 1 is the file and group 2 the line; frames built here get no path.
        fun Regex.captureFrame(line: String): StackFrame? {
            val m = find(line) ?: return null
            return StackFrame(m.groupValues[1], m.groupValues[2].toInt())
        }

        lines.forEachIndexed { index, line ->
            // The raw line is tried first, then the message part of a parsed log line.
            val candidates = buildList {
                add(line)
                val message = LogLine.parseLine(line).message
                // The message is skipped when empty or equal to the trimmed line, since testing it
                // again would change nothing.
                if (message.isNotEmpty() && message != line.trim()) add(message)
            }
            for (candidate in candidates) {
                val java = javaFrameRegex.find(candidate)
                if (java != null) {
                    val path = java.groupValues[1].substringBeforeLast('.', "").replace('.', '/')
                    frames += index to StackFrame(java.groupValues[2], java.groupValues[3].toInt(), path)
                    break
                }
                val python = pythonFrameRegex.find(candidate)
                if (python != null) {
                    pythonByLine += index to StackFrame(python.groupValues[1], python.groupValues[2].toInt())
                    break
                }
                val js = jsFrameRegex.find(candidate)
                if (js != null) {
                    // Node.js internal modules are skipped.
                    if (!js.groupValues[1].startsWith("node:")) {
                        frames += index to StackFrame(js.groupValues[1], js.groupValues[2].toInt())
                    }
                    break
                }
                val go = goFrameRegex.captureFrame(candidate)
                if (go != null) {
                    frames += index to go
                    break
                }
                val rust = rustFrameRegex.captureFrame(candidate)
                if (rust != null) {
                    frames += index to rust
                    break
                }
            }
        }

        // Python frames go last, in reverse order.
        frames += pythonByLine.asReversed()
        return frames
    }
}
