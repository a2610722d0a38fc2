/*
 * Scores how well a log template explains one concrete log line. findMatch gets the template's
 * fixed runs from TemplateShapeParser and normalizes their whitespace. It then searches the line
 * for the runs of two or more characters, in order, each search starting where the previous match
 * ended. The score is the number of matched characters, coverage divides it by the input length,
 * and the first and last runs decide whether the match fits the line's start and end. fixedLength
 * and previewLength give related lengths under the same whitespace normalization.
 */
package com.altatix.logindexer.template

import app.logindex.TemplateShapeParser
import com.altatix.sourceparser.Language
import kotlin.math.min

/**
 * Scores extracted log templates against a concrete log line by treating their
 * fixed segments as ordered, word-boundary-aware anchors.
 */
object TemplateMatcher {

    /**
     * Result of matching a template against a target log line.
     */
    data class Match(
        val score: Int,
        val fitsStart: Boolean,
        val fitsEnd: Boolean,
        val coverage: Double,
    ) {
        val anchored: Boolean
            get() = fitsStart && fitsEnd

        companion object {
            /**
             * Returned whenever some run cannot be placed, with zero score and coverage.
             */
            val NONE = Match(0, fitsStart = false, fitsEnd = false, coverage = 0.0)
        }
    }

    private val WHITESPACE = Regex("\\s+")

    /**
     * Collapses each whitespace run to one space and trims, so " a\t\n b " becomes "a b".
     */
    fun normalizeWhitespace(text: String): String {
        return text.replace(WHITESPACE, " ").trim()
    }

    /**
     * openStart means a placeholder precedes this run and openEnd means one follows it; an open
     * side skips the word-boundary check in findSegment.
     */
    private class Segment(val text: String, val openStart: Boolean, val openEnd: Boolean)

    /**
     * Scores [template] against [input].
     */
    fun findMatch(template: String, input: String, language: Language?): Match {
        if (input.isEmpty()) return Match.NONE
        val shape = TemplateShapeParser.parseShape(template, language)
        if (shape.fixed.isEmpty()) return Match.NONE

        val segments = shape.fixed.map { run ->
            Segment(
                text = normalizeWhitespace(run.text),
                openStart = run.afterPlaceholder,
                openEnd = run.beforePlaceholder,
            )
        }

        /**
         * Runs shorter than two characters are never searched for, but the head and tail below
         * still use them when deciding fitsStart and fitsEnd.
         */
        val visibleSegments = segments.filter { it.text.length >= 2 }
        if (visibleSegments.isEmpty()) return Match.NONE

        var offset = 0
        var totalScore = 0
        var firstMatchedIndex = -1
        var lastMatchedEnd = 0
        for (segment in visibleSegments) {
            val matchIndex = findSegment(input, segment, offset)
            // One missing run rejects the whole template.
            if (matchIndex < 0) return Match.NONE
            if (firstMatchedIndex < 0) firstMatchedIndex = matchIndex
            // The next search starts after this run, so runs must appear in template order and
            // cannot overlap.
            offset = matchIndex + segment.text.length
            lastMatchedEnd = offset
            totalScore += segment.text.length
        }

        val head = segments.first()
        val tail = segments.last()
        /**
         * When the head is closed and two or more characters long, it is also the first visible
         * segment, so it must match at index 0. A closed single-character head such as "[" falls
         * back to input.startsWith, and an empty head always fits.
         */
        val fitsStart = when {
            head.openStart -> true
            head.text.length >= 2 -> firstMatchedIndex == 0
            head.text.isEmpty() -> true
            else -> input.startsWith(head.text)
        }
        val fitsEnd = when {
            tail.openEnd -> true
            // The tail mirrors the head: a closed tail of two or more characters must end exactly
            // at the input's last character.
            tail.text.length >= 2 -> lastMatchedEnd == input.length
            tail.text.isEmpty() -> true
            else -> input.endsWith(tail.text)
        }

        return Match(
            score = totalScore,
            fitsStart = fitsStart,
            fitsEnd = fitsEnd,
            coverage = totalScore.toDouble() / input.length,
        )
    }

    /** Finds [segment]'s text starting at [from], rejecting an alphanumeric boundary breach. */
    private fun findSegment(input: String, segment: Segment, from: Int): Int {
        val text = segment.text
        // The boundary check applies only to a closed side that starts or ends with a letter or
        // digit. For example, the closed run "user" in "superuser logged" is rejected at index 5
        // because the preceding 'r' is alphanumeric.
        val firstIsWordChar = !segment.openStart && text.first().isLetterOrDigit()
        val lastIsWordChar = !segment.openEnd && text.last().isLetterOrDigit()
        var index = from
        while (index <= input.length - text.length) {
            val matched = input.indexOf(text, index)
            if (matched < 0) return -1
            val leftOk = !firstIsWordChar || matched == 0 || !input[matched - 1].isLetterOrDigit()
            val end = matched + text.length
            val rightOk = !lastIsWordChar || end == input.length || !input[end].isLetterOrDigit()
            if (leftOk && rightOk) return matched
            // Retries one position past the rejected hit, so overlapping candidates are still
            // tried.
            index = matched + 1
        }
        return -1
    }

    /**
     * Sums the normalized lengths of every fixed run, including the one-character runs that
     * findMatch skips.
     */
    fun fixedLength(template: String, language: Language?): Int {
        return TemplateShapeParser.fixedTexts(template, language)
            .sumOf { normalizeWhitespace(it.text).length }
    }

    // Length of the normalized text, capped at 10.
    fun previewLength(text: String): Int {
        return min(10, normalizeWhitespace(text).length)
    }
}
