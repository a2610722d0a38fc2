/*
 * Turns text into short lists of lowercase words: extractFixedWords keeps only words wholly inside
 * a template's literal runs, and extractWords takes every word of the text.
 */
package app.logindex

import com.altatix.logindexer.model.FixedText
import com.altatix.sourceparser.Language

internal object WordExtractor {
    private val wordRegex = Regex("""[\p{L}\p{N}_]+""")

    fun extractFixedWords(
        text: String,
        language: Language? = null,
    ): List<String> {
        val words = mutableListOf<String>()
        // With a null language, 'user{id}s logged' drops 'user' and 's' because each touches the
        // placeholder, and keeps 'logged'.
        TemplateShapeParser.fixedTexts(text, language).forEach { fixed ->
            wordRegex.findAll(fixed.text)
                .filter { it.isAwayFromPlaceholder(fixed) }
                .mapTo(words) { it.value }
        }
        return normalizeWords(words)
    }

    fun extractWords(text: String): List<String> =
        normalizeWords(wordRegex.findAll(text).map { it.value }.toList())

    /**
     * Filtering runs before distinct and take, so at most 64 distinct words of 3 to 64 characters
     * that contain a letter are kept, in first-seen order, and '123' is dropped.
     */
    private fun normalizeWords(words: List<String>): List<String> =
        words
            .filter { it.length in 3..64 && it.any(Char::isLetter) }
            .map { it.lowercase() }
            .distinct()
            .take(64)

    // Words touching a placeholder may be only part of the real word, so they are left out.
    private fun MatchResult.isAwayFromPlaceholder(fixed: FixedText): Boolean =
        !(fixed.afterPlaceholder && range.first == 0) &&
            !(fixed.beforePlaceholder && range.last == fixed.text.lastIndex)
}
