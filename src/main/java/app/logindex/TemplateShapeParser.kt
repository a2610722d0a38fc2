/*
 * Splits a log template string into its literal runs and counts its placeholders, returning both
 * as a TemplateShape. parseShape walks the text once, left to right: escapes are unfolded into the
 * current run, and each placeholder syntax the language allows closes that run through flush
 * before the scan jumps past it. Brace and parenthesis placeholders are bounded by
 * findClosingDelimiter, which must be given the index of the opening character. A null language
 * turns on every syntax except plain-percent mode, which is kept to the JavaScript family.
 */
package app.logindex

import com.altatix.logindexer.model.FixedText
import com.altatix.logindexer.model.TemplateShape
import com.altatix.sourceparser.Language

internal object TemplateShapeParser {
    fun fixedTexts(text: String, language: Language?): List<FixedText> =
        parseShape(text, language).fixed

    /**
     * With a null language, 'user {id} logged in' gives runs 'user ' (before a placeholder) and '
     * logged in' (after one) with a count of 1, and '{a}{b}' gives no runs and a count of 2.
     */
    fun parseShape(text: String, language: Language?): TemplateShape {
        val fixed = mutableListOf<FixedText>()
        val current = StringBuilder()
        var currentAfterPlaceholder = false
        var placeholderCount = 0

        // Closes the current literal run at a placeholder.
        fun flush() {
            // Adjacent placeholders add no empty run yet each still counts, and every run flushed
            // here is marked as followed by a placeholder.
            if (current.isNotEmpty()) {
                fixed += FixedText(current.toString(), currentAfterPlaceholder, true)
            }
            current.clear()
            currentAfterPlaceholder = true
            placeholderCount++
        }

        val supportsInterpolation = language == null || language in InterpolatingLanguages
        val supportsRubyInterpolation = language == null || language == Language.RUBY
        val supportsSwiftInterpolation = language == null || language == Language.SWIFT
        val braceLiteralEscapes = language == null || language in SingleBraceLanguages
        val supportsPercentPlaceholders = language == null || language in PercentPlaceholderLanguages
        val supportsPlainPercent = language in PercentLiteralLanguages
        val supportsJvmTimeDate = language == null || language == Language.JAVA || language == Language.KOTLIN
        var index = 0
        while (index < text.length) {
            val char = text[index]
            val next = text.getOrNull(index + 1)
            if (char == '\\' && next == '$' && supportsInterpolation) {
                current.append('$')
                index += 2
                continue
            }
            // A backslash before '{' gives a literal brace in every language, so it never opens a
            // placeholder.
            if (char == '\\' && next == '{') {
                current.append('{')
                index += 2
                continue
            }
            // '%%' becomes one literal '%' and is handled before the placeholder patterns can see
            // it.
            if (char == '%' && next == '%' && (supportsPercentPlaceholders || supportsPlainPercent)) {
                current.append('%')
                index += 2
                continue
            }
            val percentEnd = if (char == '%' && (supportsPercentPlaceholders || supportsPlainPercent)) {
                // The JavaScript family accepts only short forms such as %s or %d; the rest try
                // the date/time form first (Java, Kotlin or null), so '%tY' is taken whole rather
                // than the printf pattern stopping at '%t' and leaving 'Y' as text. A '%' matching
                // neither pattern stays literal.
                if (supportsPlainPercent) {
                    PlainPercentPlaceholder.matchAt(text, index)?.range?.last?.plus(1)
                } else {
                    val timeEnd =
                        if (supportsJvmTimeDate) PercentTimePlaceholder.matchAt(text, index)?.range?.last
                        else null
                    timeEnd?.plus(1) ?: PrintfPercentPlaceholder.matchAt(text, index)?.range?.last?.plus(1)
                }
            } else {
                null
            }
            if (percentEnd != null) {
                flush()
                index = percentEnd
                continue
            }
            // '{{' and '}}' are checked before a lone '{' can open a placeholder; they collapse to
            // one brace only where doubling is the escape, otherwise both characters are kept.
            if (char == '{' && next == '{') {
                current.append(if (braceLiteralEscapes) "{" else "{{")
                index += 2
                continue
            }
            if (char == '}' && next == '}') {
                current.append(if (braceLiteralEscapes) "}" else "}}")
                index += 2
                continue
            }
            // Any '{' with a balanced close on the same line, within MAX_PLACEHOLDER_LENGTH
            // characters, is a placeholder whatever the language; an unmatched '{' falls through
            // as text.
            if (char == '{') {
                val placeholderEnd = findClosingDelimiter(text, index, '{', '}')
                if (placeholderEnd != null) {
                    flush()
                    index = placeholderEnd + 1
                    continue
                }
            }
            if (char == '$' && next == '{' && supportsInterpolation) {
                // The search starts on the '{', not the '$', because findClosingDelimiter counts
                // depth from the opening character it is given.
                val placeholderEnd = findClosingDelimiter(text, index + 1, '{', '}')
                if (placeholderEnd != null) {
                    flush()
                    index = placeholderEnd + 1
                    continue
                }
            }
            if (char == '#' && next == '{' && supportsRubyInterpolation) {
                val placeholderEnd = findClosingDelimiter(text, index + 1, '{', '}')
                if (placeholderEnd != null) {
                    flush()
                    index = placeholderEnd + 1
                    continue
                }
            }
            if (char == '\\' && supportsSwiftInterpolation) {
                // Swift interpolation, including the raw-string form with '#' characters between
                // the backslash and '('.
                val openIndex = findCallParen(text, index)
                if (openIndex != null) {
                    val placeholderEnd = findClosingDelimiter(text, openIndex, '(', ')')
                    if (placeholderEnd != null) {
                        flush()
                        index = placeholderEnd + 1
                        continue
                    }
                }
            }

            if (
                char == '$' &&
                supportsInterpolation &&
                (next?.isLetter() == true || next == '_' || next?.isDigit() == true)
            ) {
                flush()
                // A digit takes only '$' and that digit, so '$12' leaves '2' as text; otherwise
                // the ASCII identifier is skipped, so '$user_id!' advances 8. A non-ASCII letter
                // such as '$é' matches no identifier and advances 2.
                index += if (next?.isDigit() == true) 2 else 1 + (Identifier.matchAt(text, index + 1)?.value?.length ?: 1)
                continue
            }

            current.append(char)
            index++
        }

        // The trailing run is the only one not marked as followed by a placeholder.
        if (current.isNotEmpty()) {
            fixed += FixedText(current.toString(), currentAfterPlaceholder, false)
        }
        return TemplateShape(fixed, placeholderCount)
    }

    // Index of the '(' after a backslash and any number of '#' characters.
    private fun findCallParen(text: String, start: Int): Int? {
        var index = start + 1
        while (index < text.length && text[index] == '#') {
            index++
        }
        return index.takeIf { it < text.length && text[it] == '(' }
    }

    // Finds the matching close delimiter on the same line, skipping quoted text.
    private fun findClosingDelimiter(text: String, start: Int, open: Char, close: Char): Int? {
        // Depth rises on each open and the call returns at the close that brings it back to zero,
        // so '{a{b}c}' scanned from 0 returns 6.
        var depth = 0
        var index = start
        var quote: Char? = null
        // Reaching this limit, a newline or the end of the text gives null.
        val maxLength = minOf(text.length, start + MAX_PLACEHOLDER_LENGTH)
        while (index < maxLength) {
            val char = text[index]
            if (char == '\n') return null
            // Inside quotes, delimiters are ignored and a backslash skips the next character, so
            // in "{x='}'}" only the final brace closes.
            if (quote != null) {
                if (char == '\\' && index + 1 < maxLength) {
                    index += 2
                    continue
                }
                if (char == quote) {
                    quote = null
                }
                index++
                continue
            }
            when (char) {
                '"', '\'' -> quote = char
                open -> depth++
                close -> {
                    depth--
                    if (depth == 0) {
                        return index
                    }
                }
            }
            index++
        }
        return null
    }

    private const val MAX_PLACEHOLDER_LENGTH = 512
    /**
     * Optional argument index ('1$', '[1]' or a '(name)' key), flags, width, precision and length
     * modifier, then one conversion letter.
     */
    private val PrintfPercentPlaceholder =
        Regex(
            """%(?:\d+\$|\[\d+]|(?:\([A-Za-z_][A-Za-z0-9_]*\)))?[-+ #0']*(?:\[\d+])?(?:\d+|\*)?(?:\.(?:\[\d+])?(?:\d+|\*)?)?(?:hh|h|ll|l|L|q|j|z|t|I64|I32)?[diouxXeEfFgGaAcspqvTtbnwr@Oj]""",
        )
    private val PercentTimePlaceholder =
        Regex("""%(?:\d+\$)?[-+ #0']*(?:\d+)?[tT][HIklMSLNpzZsQBbhAaCYyjmdeRTrDFc]""")
    private val PlainPercentPlaceholder = Regex("""%[sdifjoOc]""")
    private val Identifier = Regex("""[A-Za-z_][A-Za-z0-9_]*""")

    private val InterpolatingLanguages =
        setOf(
            Language.KOTLIN,
            Language.JAVASCRIPT,
            Language.TYPESCRIPT,
            Language.TSX,
            Language.HTML,
            Language.VUE,
            Language.SVELTE,
            Language.PHP,
            Language.SCALA,
            Language.DART,
            Language.BASH,
            Language.GROOVY,
        )
    private val SingleBraceLanguages = setOf(Language.PYTHON, Language.RUST, Language.CSHARP, Language.CPP)
    private val PercentPlaceholderLanguages =
        setOf(
            Language.C,
            Language.CPP,
            Language.GO,
            Language.JAVA,
            Language.KOTLIN,
            Language.PYTHON,
            Language.RUBY,
            Language.PHP,
            Language.SWIFT,
            Language.OBJC,
            Language.BASH,
            Language.SCALA,
            Language.GROOVY,
        )
    private val PercentLiteralLanguages =
        setOf(Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX, Language.HTML, Language.VUE, Language.SVELTE)
}
