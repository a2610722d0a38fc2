/*
 * Exercises LogLine parsing of one log line into message, lowercased level and logger, across
 * several common formats: plain prefixes, bracketed tags, Spring-style pid separators, slog
 * key=value lines and box-drawing run tags. Text with no recognised prefix is only trimmed.
 * hasLogPrefix is checked separately for what counts as the start of a log line.
 */
package com.altatix.logindexer.parse

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LogLineTest {
    @Test
    fun `splits timestamp, level and dotted logger from the message`() {
        // Milliseconds in the timestamp are accepted. Because the logger is followed by " - ", no
        // unstripped form is kept and unstrippedLoggerMessage is null.
        val detailed = LogLine.parseDetailed("2024-01-15 10:30:15.123 INFO com.acme.UserService - Loading user 42")
        assertEquals(LogLine("Loading user 42", "info", "com.acme.UserService"), detailed.line)
        assertNull(detailed.unstrippedLoggerMessage)
    }

    @Test
    fun `keeps the logger-prefixed message when the logger ends with a colon`() {
        // A logger ended by a colon could also be part of the message, so the message with the
        // logger still attached is kept as a second reading.
        val detailed = LogLine.parseDetailed("WARN com.acme.Svc: disk almost full")
        assertEquals(LogLine("disk almost full", "warn", "com.acme.Svc"), detailed.line)
        assertEquals("com.acme.Svc: disk almost full", detailed.unstrippedLoggerMessage)
    }

    @Test
    fun `reads bracketed tags, a pid separator and logger after level`() {
        // A level and logger may share one bracket. In the Spring-style line, the pid, the ---
        // separator and the [main] thread tag are skipped before the logger and its colon.
        assertEquals(
            LogLine("Started in 3s", "info", "com.acme.App"),
            LogLine.parseLine("[2024-01-15 10:30:15] [INFO com.acme.App] Started in 3s"),
        )
        assertEquals(
            LogLine("Tomcat started", "info", "o.s.b.w.Tomcat"),
            LogLine.parseLine("2024-01-15T10:30:15.123Z  INFO 1234 --- [main] o.s.b.w.Tomcat : Tomcat started"),
        )
        assertEquals(LogLine("request done", "error", "svc"), LogLine.parseLine("ERROR svc - request done"))
        // WARN:db: shows that a colon can separate both level and logger.
        assertEquals(LogLine("timeout", "warn", "db"), LogLine.parseLine("WARN:db: timeout"))
    }

    @Test
    fun `a source location ends the prefix without a logger`() {
        // UserService.java:23 reads as a file location, so it ends the prefix and is not taken as
        // the logger.
        assertEquals(LogLine("boom", "error", null), LogLine.parseLine("ERROR UserService.java:23: boom"))
    }

    @Test
    fun `a line without a prefix stays whole, brackets included`() {
        // With no level the text is only trimmed, brackets kept, and lowercase info: is not taken
        // as a level.
        assertEquals(LogLine("[main] foo - bar", null, null), LogLine.parseLine("  [main] foo - bar  "))
        assertEquals(LogLine("info: lowercase is not a level", null, null), LogLine.parseLine("info: lowercase is not a level"))
    }

    @Test
    fun `slog lines give msg and level, run tags and field suffixes are dropped`() {
        // Escaped quotes in the msg value are unescaped, trailing fields such as id=3 are dropped
        // and the level comes out lowercased.
        assertEquals(
            LogLine("user \"bob\" saved", "warn", null),
            LogLine.parseLine("time=2024-01-15T10:30:15Z level=warn msg=\"user \\\"bob\\\" saved\" id=3"),
        )
        assertEquals(LogLine("ready", "info", null), LogLine.parseLine("time=1 level=INFO msg=ready"))
        // The leading run tag api and the trailing │ port=8080 field are removed around the
        // message.
        assertEquals(LogLine("listening", "info", null), LogLine.parseLine("api │ INFO listening │ port=8080"))
        // A time-like run tag stays for the prefix parser.
        assertEquals(LogLine("│ hello", null, null), LogLine.parseLine("10:30:15 │ hello"))
    }

    @Test
    fun `log prefix is a timestamp, time, level or slog line, also behind plain tags`() {
        // A timestamp, a level behind a plain tag and a slog line all count as a prefix; a stack
        // frame line and a plain tag without a level do not.
        assertTrue(LogLine.hasLogPrefix("2024-01-15 10:30:15 something"))
        assertTrue(LogLine.hasLogPrefix("[main] [INFO] started"))
        assertTrue(LogLine.hasLogPrefix("time=1 level=info msg=x"))
        assertFalse(LogLine.hasLogPrefix("\tat com.acme.Main.main(Main.java:3)"))
        assertFalse(LogLine.hasLogPrefix("[main] started"))
    }
}
