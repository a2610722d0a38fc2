/*
 * Checks three steps of template handling. TemplateShapeParser.parseShape splits a template into
 * fixed pieces and a placeholder count, by the given language's syntax. WordExtractor pulls the
 * words used for lookup. TemplateMatcher.findMatch scores a template against a log message.
 */
package app.logindex

import com.altatix.logindexer.model.FixedText
import com.altatix.logindexer.template.TemplateMatcher
import com.altatix.sourceparser.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TemplateShapeTest {
    private fun shape(text: String, language: Language?) =
        TemplateShapeParser.parseShape(text, language).let { it.fixed.map(FixedText::text) to it.placeholders }

    @Test
    fun `placeholders follow each language's syntax`() {
        // As the expected values show, the two flags mark a placeholder on each side of a piece:
        // "id=" has one only after it, " done" only before it.
        val shape = TemplateShapeParser.parseShape("id=\${x} done", Language.KOTLIN)
        assertEquals(listOf(FixedText("id=", false, true), FixedText(" done", true, false)), shape.fixed)
        assertEquals(1, shape.placeholders)
        // Kotlin counts both $name and %d. Java reads %tH as one placeholder. Python keeps %% as a
        // single percent and {{ }} as literal braces, and treats $id as plain text. With no
        // language, both #{} and \() count.
        assertEquals(listOf("user ", " has ", " items") to 2, shape("user \$name has %d items", Language.KOTLIN))
        assertEquals(listOf("at ", " sharp") to 1, shape("at %tH sharp", Language.JAVA))
        assertEquals(listOf("100% sure, ", " left") to 1, shape("100%% sure, %5.2f left", Language.PYTHON))
        assertEquals(listOf("cost: \$id {literal} ") to 0, shape("cost: \$id {{literal}} ", Language.PYTHON))
        assertEquals(listOf("hi ", " and ") to 2, shape("hi #{name} and \\(x)", null))
        // Only the short percent set counts in JavaScript, so %5d stays literal.
        assertEquals(listOf("n=", " w=%5d") to 1, shape("n=%d w=%5d", Language.JAVASCRIPT))
        // An unclosed brace and a brace pair across a line break stay literal.
        assertEquals(listOf("open { brace") to 0, shape("open { brace", Language.GO))
        assertEquals(listOf("a {b\nc} d") to 0, shape("a {b\nc} d", Language.GO))
    }

    @Test
    fun `fixed words skip placeholder edges, short words and numbers`() {
        // Words come lowercased. xyz is dropped because it touches a placeholder edge, and only
        // whole fixed words are kept.
        assertEquals(listOf("loading", "from", "cache"), WordExtractor.extractFixedWords("Loading \${id}xyz from cache", Language.KOTLIN))
        // ID is dropped as too short and 42 as a number. ABC and abc give one entry abc, so
        // duplicates are removed after lowercasing.
        assertEquals(listOf("abc42", "abc"), WordExtractor.extractWords("ID 42 abc42 ABC abc"))
    }

    @Test
    fun `matcher anchors segments in order at word boundaries`() {
        // The score 16 is the trimmed fixed text, "Loading user" (12) plus "from" (4). Coverage
        // divides it by the 26 characters of the message. Both ends fit, so the match is anchored.
        val match = TemplateMatcher.findMatch("Loading user {} from {}", "Loading user 42 from cache", Language.JAVA)
        assertEquals(TemplateMatcher.Match(16, fitsStart = true, fitsEnd = true, coverage = 16.0 / 26), match)
        assertTrue(match.anchored)
        // "user" (4) plus "saved" (5) gives 9, but extra words on both sides leave the match
        // fitting neither end.
        val unanchored = TemplateMatcher.findMatch("user {} saved", "admin user 7 saved twice", Language.JAVA)
        assertFalse(unanchored.fitsStart || unanchored.fitsEnd)
        assertEquals(9, unanchored.score)
        // A later whole-word hit is taken over one inside a longer word.
        assertEquals(true, TemplateMatcher.findMatch("id {} ok", "valid id 3 ok", null).fitsEnd)
        // Here id occurs only inside valid, so there is no match. The next case fails because the
        // fixed pieces appear out of order. A template of a bare placeholder has no fixed text and
        // never matches.
        assertEquals(TemplateMatcher.Match.NONE, TemplateMatcher.findMatch("id {} ok", "valid 3 ok", null))
        assertEquals(TemplateMatcher.Match.NONE, TemplateMatcher.findMatch("from {} to", "to 3 from", null))
        assertEquals(TemplateMatcher.Match.NONE, TemplateMatcher.findMatch("{}", "anything", null))
    }
}
