package app.logindex

import com.altatix.sourceparser.Language
import org.treesitter.TSInputEncoding
import org.treesitter.TSParser
import org.treesitter.TSPoint
import org.treesitter.TSRange
import org.treesitter.TSTreeCursor

/** Parses source text with tree-sitter into [ParseEvent]s. */
object SourceParser {
    private val TYPESCRIPT_LANGS = setOf("ts", "typescript")

    /**
     * Hands [handler] one event for [text] in [language], or, for a markup file, one event for
     * each `<script>` block, parsed as TypeScript when its `lang` says so and as JavaScript
     * otherwise. Byte offsets and lines always count in the whole file.
     */
    fun parse(path: String, language: Language, text: String, handler: (Language, ParseEvent) -> Unit) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val lineStarts = lineStarts(bytes)
        val event = parseRange(path, language, bytes, lineStarts, null)
        if (language !in Language.MARKUP) return handler(language, event)
        for (script in event.root.descendants.filter { it.type == "script_element" }.toList()) {
            val body = script.findChild("raw_text") ?: continue
            val lang = script.findChild("start_tag")?.children
                ?.firstOrNull { it.findChild("attribute_name")?.let(event::textOf) == "lang" }
                ?.descendants?.firstOrNull { it.type == "attribute_value" }?.let(event::textOf)
            val scriptLanguage = if (lang?.lowercase() in TYPESCRIPT_LANGS) Language.TYPESCRIPT else Language.JAVASCRIPT
            val range = TSRange(pointAt(lineStarts, body.startByte), pointAt(lineStarts, body.endByte), body.startByte, body.endByte)
            handler(scriptLanguage, parseRange(path, scriptLanguage, bytes, lineStarts, range))
        }
    }

    private fun parseRange(path: String, language: Language, bytes: ByteArray, lineStarts: IntArray, range: TSRange?): ParseEvent {
        val parser = TSParser()
        parser.setLanguage(GrammarLoader.grammar(language))
        range?.let { parser.setIncludedRanges(arrayOf(it)) }
        val tree = parser.parse(ByteArray(CHUNK), null, { buffer, offset, _ ->
            val count = (bytes.size - offset).coerceIn(0, buffer.size)
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }, TSInputEncoding.TSInputEncodingUTF8) ?: throw IllegalStateException("Could not parse $path as ${language.id}")
        return ParseEvent(copyTree(TSTreeCursor(tree.rootNode), lineStarts), bytes)
    }

    /**
     * Copies the cursor's tree into [ParseNode]s, leaving out anonymous leaves (operators and
     * punctuation), so a binary expression has just its two operands. Iterative, so deep trees
     * cannot overflow the stack.
     */
    private fun copyTree(cursor: TSTreeCursor, lineStarts: IntArray): ParseNode {
        val root = toNode(cursor, null, lineStarts)!!
        var parent: ParseNode? = null
        var current: ParseNode? = root
        var descend = true
        while (true) {
            if (descend && current != null && cursor.gotoFirstChild()) {
                parent = current
            } else if (!cursor.gotoNextSibling()) {
                if (!cursor.gotoParent()) return root
                current = parent
                parent = parent?.parent
                descend = false
                continue
            }
            current = toNode(cursor, parent, lineStarts)
            descend = true
        }
    }

    private fun toNode(cursor: TSTreeCursor, parent: ParseNode?, lineStarts: IntArray): ParseNode? {
        val node = cursor.currentNode()
        if (!node.isNamed && node.childCount == 0) return null
        val start = node.startByte
        return ParseNode(node.type, node.isNamed, node.isExtra, start, node.endByte, lineIndex(lineStarts, start) + 1, parent)
            .also { parent?.addChild(it, cursor.currentFieldName()) }
    }

    /** Byte offsets at which the lines of [bytes] start; the JNI node getters are slow, so lines are counted here. */
    private fun lineStarts(bytes: ByteArray): IntArray {
        val starts = mutableListOf(0)
        bytes.forEachIndexed { index, byte -> if (byte == '\n'.code.toByte()) starts += index + 1 }
        return starts.toIntArray()
    }

    private fun lineIndex(lineStarts: IntArray, offset: Int): Int =
        lineStarts.binarySearch(offset).let { if (it >= 0) it else -it - 2 }

    /** Row and byte column of [offset], as tree-sitter counts them. */
    private fun pointAt(lineStarts: IntArray, offset: Int): TSPoint {
        val row = lineIndex(lineStarts, offset)
        return TSPoint(row, offset - lineStarts[row])
    }

    private const val CHUNK = 64 * 1024
}
