/*
 * Normalizes logger vocabulary. Level-like call or level names collapse to one of trace, debug,
 * info, warn or error. isLogCall accepts a name when it maps to a level or, ignoring case, appears
 * in the plain output-call set.
 */
package app.logindex

/**
 * The shared "does this call look like a logger?" heuristic.
 *
 * [isLogCall] matches a call name ([LogTemplate.call]) against known logger
 * vocabulary; [mapLevelName] and [mapUpperLevel] map call and level names to
 * normalized levels.
 */
internal object LogLevelMapper {

    private val LOG_CALL_NAMES = setOf(
        "log", "logf", "logln", "print", "printf", "println", "eprint", "eprintln", "fprintf",
        "nslog", "syslog", "msg", "msgf",
    )

    /**
     * Only exact uppercase spellings match, so "Warn" or "warn" yields null here, unlike
     * mapLevelName, which lowercases before its lookup.
     */
    fun mapUpperLevel(level: String): String? = when (level) {
        "TRACE", "FINEST", "FINER" -> "trace"
        "DEBUG", "FINE" -> "debug"
        "INFO", "NOTICE" -> "info"
        "WARN", "WARNING" -> "warn"
        "ERROR", "FATAL", "CRITICAL", "SEVERE", "PANIC" -> "error"
        else -> null
    }

    fun mapLevelName(name: String?): String? {
        if (name.isNullOrEmpty()) return null
        // Capitalized names ending in Exception or Error, such as IllegalStateException, count as
        // error before the table is consulted; a lowercase "myError" goes to the table and yields
        // null.
        if (name.first().isUpperCase() && (name.endsWith("Exception") || name.endsWith("Error"))) return "error"
        // The lookup ignores case, so "Infof" and "INFOF" both give info, and single letters such
        // as "e" or "w" map as well.
        return when (name.lowercase()) {
            "trace", "v", "tracef", "tracew", "traceln", "attrace", "finest", "finer" -> "trace"
            "debug", "d", "debugf", "debugw", "debugln", "atdebug", "fine" -> "debug"
            "verbose" -> "trace"
            "info", "i", "infof", "infow", "infov", "infoln", "information", "notice", "noticef", "atinfo" -> "info"
            "warn", "w", "warnf", "warnw", "warnln", "warning", "warningf", "warningw", "atwarn" -> "warn"
            "error", "e", "errorf", "errorw", "errorln", "exception", "aterror", "wtf", "severe" -> "error"
            "fatal", "fatalf", "fatalw", "fatalln" -> "error"
            "critical", "criticalf" -> "error"
            "panic", "panicf", "panicw", "panicln" -> "error"
            "dpanic", "dpanicf", "dpanicw" -> "error"
            else -> null
        }
    }

    /**
     * "Println" passes through the set check after lowercasing; "e" passes through mapLevelName
     * without being in the set.
     */
    fun isLogCall(name: String?): Boolean =
        name != null && (mapLevelName(name) != null || name.lowercase() in LOG_CALL_NAMES)
}
