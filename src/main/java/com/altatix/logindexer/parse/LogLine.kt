package com.altatix.logindexer.parse

import app.logindex.LogLevelMapper

data class LogLine(
    val message: String,
    val level: String?,
    /** Extracted logger when present. */
    val logger: String?,
) {
    /** Result of [parseDetailed]; see it for what the fields mean. */
    data class Detailed(val line: LogLine, val unstrippedLoggerMessage: String? = null)

    companion object {
        /**
         * Parses one log line into message/level/logger. If the line has no recognizable prefix, returns the
         * trimmed line with null level/logger.
         */
        fun parseLine(line: String): LogLine = parseDetailed(line).line

        /**
         * Like [parseLine], but when a dotted logger is followed by `: `, also returns the remaining text with
         * that logger still attached ([Detailed.unstrippedLoggerMessage]).
         */
        fun parseDetailed(line: String): Detailed {
            // The run tag is removed first, so its `│` separator is not mistaken for the start of
            // a ` │ key=value` suffix.
            val stripped = stripFieldsSuffix(stripRunTag(line))
            // A blank line gives an empty message with no level or logger.
            if (stripped.isEmpty()) {
                return Detailed(LogLine("", null, null))
            }

            // slog key=value: try the quick path first.
            if (isSlogLine(stripped)) {
                // A slog line whose msg value is missing or empty falls through to the prefix
                // parser below. Slog results never carry a logger.
                val msg = extractMessage(stripped)
                if (msg != null) {
                    // The level is uppercased before mapping, so `level=info` and `level=INFO`
                    // give the same result.
                    val level = SLOG_LEVEL.find(stripped)
                        ?.groupValues?.get(1)?.uppercase()?.let(LogLevelMapper::mapUpperLevel)
                    return Detailed(LogLine(msg.trim(), level, null))
                }
            }

            var rest = stripped
            var level: String? = null

            // Whether any time, pid or level prefix token was consumed.
            var sawPrefix = false

            // Set only from bracketed tags. It reaches the result only through
            // buildDetailedChecked, because the early returns below pass their own logger or none.
            var logger: String? = null

            // Finds [regex] at the start of [rest] and, on a match, removes the matched text from [rest].
            fun consumeMatch(regex: Regex): MatchResult? =
                regex.find(rest)?.also { rest = rest.substring(it.value.length) }

            // Each pass peels off one prefix segment, and six passes bound the work on lines with
            // long chains of tags.
            repeat(6) {
                val before = rest

                // leading timestamp or time, then an optional pid
                val ts = consumeMatch(TIMESTAMP) ?: consumeMatch(TIME)
                if (ts != null) sawPrefix = true
                if (consumeMatch(PID) != null) sawPrefix = true

                // Consume every bracketed tag at the front. The first level wins; a logger-shaped remainder after
                // a level inside a bracket is taken as the logger.
                while (true) {
                    val end = findBracketEnd(rest)
                    if (end < 0) break
                    // end points just past the closing bracket, so this drops both the `[` and the
                    // `]`.
                    val inner = rest.substring(1, end - 1).trim()
                    val bTs = TIMESTAMP.find(inner) ?: TIME.find(inner)
                    // Rest of the bracket after its leading timestamp.
                    val bracketBody = if (bTs == null) inner else inner.substring(bTs.value.length)
                    val bLvl = LEVEL.find(bracketBody)
                    if (bTs != null || bLvl != null) sawPrefix = true
                    if (bLvl != null) {
                        // The first level wins, but each later bracket with a level and a
                        // logger-shaped remainder, such as `[INFO com.acme.Svc]`, replaces the
                        // logger.
                        if (level == null) level = LogLevelMapper.mapUpperLevel(bLvl.groupValues[1])
                        val afterLevel = bracketBody.substring(bLvl.value.length).trim()
                        if (LOGGER_NAME.matches(afterLevel)) logger = afterLevel
                    }
                    rest = rest.substring(end).trimStart()
                }

                // A level written as `LEVEL:` lets a following `name:` count as the logger.
                var tightLoggerAllowed = false
                if (level == null) {
                    val lv = consumeMatch(LEVEL)
                    if (lv != null) {
                        level = LogLevelMapper.mapUpperLevel(lv.groupValues[1])
                        sawPrefix = true
                        // True only for the level word plus exactly one colon, as `INFO:` in
                        // `INFO:svc: msg`. In `INFO: svc` LEVEL also eats the space, so the token
                        // is `INFO: ` and TIGHT_LOGGER is not tried.
                        tightLoggerAllowed = lv.value == lv.groupValues[1] + ":"
                    }
                }

                // A separator is taken only after this pass consumed something, so a line with no
                // prefix keeps a leading `-` or `|`.
                if (rest != before) consumeMatch(SEPARATOR)

                // Logger shapes are looked for only after a level or some prefix was found, so a
                // plain `foo - bar` message is not split.
                if (level != null || rest.length < stripped.length) {
                    // A source location such as `UserService.java:23: ` ends the prefix without a logger.
                    if (consumeMatch(CALLER) != null) {
                        return buildDetailed(rest, level, null, null)
                    }

                    // Dotted logger such as `com.acme.Service - message` or `com.acme.Service: message`.
                    val withLogger = rest
                    val dotted = consumeMatch(DOTTED_LOGGER)
                    if (dotted != null) {
                        // Only a single `:` followed by a space counts. `com.acme.Svc: hi` sets
                        // it, but `com.acme.Svc:hi` and `com.acme.Svc - hi` do not.
                        val hasValueSeparator = dotted.groupValues[2] == ":" && dotted.value.endsWith(' ')
                        if (level == null) {
                            // A level may also follow the logger, as in `com.acme.Svc - INFO
                            // message`.
                            val lv = consumeMatch(LEVEL)
                            if (lv != null) {
                                level = LogLevelMapper.mapUpperLevel(lv.groupValues[1])
                                consumeMatch(SEPARATOR)
                            }
                        }
                        return buildDetailed(
                            rest, level, dotted.groupValues[1], if (hasValueSeparator) withLogger.trim() else null
                        )
                    }

                    if (level == null) {
                        // bare logger directly before a level: `svc - INFO message`
                        val tok = consumeMatch(BARE_BEFORE_LEVEL)
                        if (tok != null) {
                            val lv = consumeMatch(LEVEL)
                            if (lv != null) level = LogLevelMapper.mapUpperLevel(lv.groupValues[1])
                            consumeMatch(SEPARATOR)
                            return buildDetailed(rest, level, tok.groupValues[1], null)
                        }
                    } else {
                        // bare logger after a level: `INFO svc - message`, or `INFO: svc: message`
                        val token = consumeMatch(BARE_LOGGER)
                            ?: if (tightLoggerAllowed) consumeMatch(TIGHT_LOGGER) else null
                        if (token != null) return buildDetailed(rest, level, token.groupValues[1], null)
                    }
                }

                // Stop once a segment consumed nothing.
                if (rest == before) {
                    // This pass made no progress, so whatever is left is the message.
                    return buildDetailedChecked(sawPrefix, logger, stripped, rest, level)
                }
            }

            // Reached only when all six passes made progress. The remainder, which may still hold
            // prefix tokens, becomes the message.
            return buildDetailedChecked(sawPrefix, logger, stripped, rest, level)
        }

        /**
         * Whether [line] is a slog line or starts with a timestamp or level, possibly inside leading
         * bracketed tags.
         */
        fun hasLogPrefix(line: String): Boolean {
            var rest = stripRunTag(line)
            if (isSlogLine(rest)) return true
            while (rest.isNotEmpty()) {
                if (hasTimeOrLevel(rest)) return true
                val end = findBracketEnd(rest)
                if (end < 0) return false
                // Brackets without a time or level are skipped and the search goes on after them,
                // so `[main] [INFO] msg` counts.
                if (hasTimeOrLevel(rest.substring(1, end - 1).trim())) return true
                rest = rest.substring(end).trimStart()
            }
            return false
        }

        /**
         * Strips a leading run tag such as `api │ message`, unless the tag is empty or looks like a time/level
         * prefix.
         */
        private fun stripRunTag(line: String): String {
            val trimmed = line.trim()
            val tag = RUN_TAG.find(trimmed) ?: return trimmed
            val remainder = trimmed.substring(tag.value.length)
            // A remainder opening with a key=value field (other than a slog line) keeps the line whole.
            val bodyContinues = FIELD.matchesAt(remainder, 0) && !isSlogLine(remainder)
            // A tag that is blank or is itself a time or level, as in `10:30:15 │ msg`, stays in
            // place for the prefix parser.
            return if (tag.groupValues[1].trim().isEmpty() || hasTimeOrLevel(
                    tag.groupValues[1].trim()
                ) || bodyContinues
            ) trimmed else remainder
        }

        /**
         * Drops a structured-logging ` │ key=value …` field suffix before classification. Occurrences of the
         * marker at the start of the line or not followed by a field are skipped.
         */
        private fun stripFieldsSuffix(line: String): String {
            var from = 0
            while (true) {
                val start = line.indexOf(FIELDS_MARK, startIndex = from)
                if (start < 0) return line
                if (start > 0 && FIELD.matchesAt(line, start + FIELDS_MARK.length)) {
                    return line.substring(0, start).trimEnd()
                }
                from = start + FIELDS_MARK.length
            }
        }

        /** Whether [line] opens with a timestamp, time or level. */
        private fun hasTimeOrLevel(line: String): Boolean =
            TIMESTAMP.containsMatchIn(line) || TIME.containsMatchIn(line) || LEVEL.containsMatchIn(line)

        /** Whether [line] is a slog key=value line: starts with `time=` and has a ` msg=` field. */
        private fun isSlogLine(line: String): Boolean =
            line.startsWith("time=") && line.contains(" msg=")

        /**
         * One to 30 characters without `│` or a newline before the first `│`. Longer text before
         * the bar is not a tag.
         */
        private val RUN_TAG = Regex("""^([^│\n]{1,30})│\s*""")
        private const val FIELDS_MARK = " │ "
        private val FIELD = Regex("""[A-Za-z_@][\w.@$-]*=""")

        // 2024-01-15 10:30:15.123 / 2024-01-15T10:30:15.123Z / 2024/01/15 10:30:15,123 / 2024-01-15 10:30:15.123 -05:00
        private val TIMESTAMP = Regex("""^\d{4}[-/.]\d{2}[-/.]\d{2}(?:[T ]\d{1,2}:\d{2}(?::\d{2}(?:[.,]\d{1,9})?)?)?(?:\s?(?:Z|UTC|[+-]\d{2}:?\d{2}))?(?=\s|$|\]|\|)\s*""")

        // 10:30:15.123, optionally with a zone
        private val TIME = Regex("""^\d{1,2}:\d{2}:\d{2}(?:[.,]\d{1,9})?(?:Z|[+-]\d{2}:?\d{2})?(?=\s|$)\s*""")

        /**
         * LEVEL's lookahead rejects a word followed by a letter, so `WARN` cannot match inside
         * `WARNING` and the order here does not matter. Matching is case-sensitive, so `info` is
         * not a level.
         */
        private const val LEVEL_WORDS = "TRACE|DEBUG|INFO|NOTICE|WARN|WARNING|ERROR|SEVERE|FATAL|CRITICAL|PANIC|FINEST|FINER|FINE"
        /**
         * The trailing `[:\s]*` also eats any colons and spaces after the word, so `INFO: ` is one
         * token.
         */
        private val LEVEL = Regex("""^(""" + LEVEL_WORDS + """)(?![A-Za-z0-9_])[:\s]*""")

        // Separator between prefix tokens: dashes/pipes/colons followed by whitespace, or a bare pipe.
        private val SEPARATOR = Regex("""^(?:[-|:]+\s+|\|\s*)""")

        // A process id followed by `---`.
        private val PID = Regex("""^\d{1,7}\s+(?=-{3}\s)""")

        /** Maximum number of characters [findBracketEnd] scans. */
        private const val MAX_BRACKET = 162

        /**
         * Two to 41 name segments joined by `.`, `::` or `/`. Group 2 is the separator: `-`, `|`
         * or a single `:`, since a `::` belongs to the name.
         */
        private val DOTTED_LOGGER =
            Regex("""^([A-Za-z_][\w$-]*(?:(?:\.|::|/)[A-Za-z_][\w$-]*){1,40})\s*(-|:(?!:)|\|)\s*""")

        // Bare (dot-less) logger followed by ` - ` or ` | `.
        private val BARE_LOGGER = Regex("""^([A-Za-z_][\w$]*)\s+(?:-|\|)\s+""")

        // Bare logger followed by ` - ` or ` | ` and a level keyword.
        private val BARE_BEFORE_LEVEL =
            Regex("""^([A-Za-z_][\w$-]*)\s+(?:-|\|)\s+(?=(?:$LEVEL_WORDS)(?![A-Za-z0-9_]))""")

        /** Whitespace-free `name:` not followed by `/`. */
        private val TIGHT_LOGGER = Regex("""^([A-Za-z_][\w$-]*):(?!/)""")

        /** Source location such as `UserService.java:23: `, followed by the message. */
        private val CALLER = Regex("""^[\w.$/@-]+\.[A-Za-z]+:\d+(?::\s+|\t\s*)""")

        // A whole token shaped like a logger name.
        private val LOGGER_NAME = Regex("""^[A-Za-z_][\w$.:/-]*$""")

        // slog key=value
        private val SLOG_LEVEL = Regex("""(?:^|\s)level=([A-Za-z]+)""")

        // the ` msg=` key of a slog line
        private val SLOG_MSG = Regex("""\smsg=""")

        /**
         * Returns the index just past the bracket group that opens [line], scanning at most [MAX_BRACKET]
         * characters; -1 if there is none.
         */
        private fun findBracketEnd(line: String): Int {
            if (!line.startsWith('[')) return -1
            var depth = 0
            // A bracket group longer than MAX_BRACKET characters, or one that spans a newline, is
            // not treated as a tag.
            for (i in 0 until minOf(line.length, MAX_BRACKET)) {
                when (line[i]) {
                    '\n' -> return -1
                    '[' -> depth++
                    ']' -> {
                        // Nested brackets are tracked, so `[a[b]c]` is one group and the result is
                        // 7.
                        depth--
                        if (depth == 0) return i + 1
                    }
                }
            }
            return -1
        }

        private fun extractMessage(line: String): String? {
            val match = SLOG_MSG.find(line) ?: return null
            val start = match.range.last + 1
            // Inside quotes only `\"` and `\\` are unescaped. Any other backslash is kept as
            // written.
            if (line.getOrNull(start) == '"') {
                val out = StringBuilder()
                var index = start + 1
                while (index < line.length) {
                    val c = line[index]
                    // An empty quoted value `msg=""` returns an empty string rather than null, so
                    // the slog path still applies.
                    if (c == '"') return out.toString()
                    val next = if (c == '\\') line.getOrNull(index + 1) else null
                    if (next == '"' || next == '\\') {
                        out.append(next)
                        index += 2
                    } else {
                        out.append(c)
                        index++
                    }
                }
            }
            // unquoted (or unterminated quoted) value: up to the first whitespace
            val tail = line.substring(start)
            // Without a closing quote this starts at the opening quote, so `msg="abc def` yields
            // `"abc`.
            val end = tail.indexOfFirst { it.isWhitespace() }
            // `msg=` followed by whitespace or the end of the line gives null, which sends the
            // line to the prefix parser.
            return (if (end < 0) tail else tail.substring(0, end)).takeIf { it.isNotEmpty() }
        }

        private fun buildDetailed(
            remaining: String,
            level: String?,
            logger: String?,
            unstrippedLoggerMessage: String?,
        ): Detailed = Detailed(LogLine(remaining.trim(), level, logger), unstrippedLoggerMessage)

        private fun buildDetailedChecked(
            sawPrefix: Boolean,
            bracketLogger: String?,
            line: String,
            remaining: String,
            level: String?,
        ): Detailed = if (sawPrefix) {
            buildDetailed(remaining, level, bracketLogger, null)
        } else {
            // Nothing looked like a time, pid or level, so the whole line becomes the message,
            // including any plain bracket tags such as `[main]` that were consumed.
            Detailed(LogLine(line, null, null))
        }
    }
}
