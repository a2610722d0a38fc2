package app.logindex

import com.altatix.sourceparser.Language
import org.treesitter.TSInputEncoding
import org.treesitter.TSParser
import org.treesitter.TSPoint
import org.treesitter.TSRange
import org.treesitter.TSTreeCursor

/** Parses source text with tree-sitter into [ParseEvent]s. */
internal object SourceParser {
    private val TYPESCRIPT_LANGS = setOf("ts", "typescript")

    /**
     * Hands [handler] one event for [text] in [language], or, for a markup file, one event for
     * each `<script>` block, parsed as TypeScript when its `lang` says so and as JavaScript
     * otherwise. Byte offsets and lines always count in the whole file.
     */
    fun parse(path: String, language: Language, text: String, handler: (Language, ParseEvent) -> Unit) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        val event = parseRange(path, language, bytes, null)
        if (language !in Language.MARKUP) return handler(language, event)
        for (script in event.root.descendants.filter { it.type == "script_element" }.toList()) {
            val body = script.findChild("raw_text") ?: continue
            val lang = script.findChild("start_tag")?.children
                ?.firstOrNull { it.findChild("attribute_name")?.let(event::textOf) == "lang" }
                ?.descendants?.firstOrNull { it.type == "attribute_value" }?.let(event::textOf)
            val scriptLanguage = if (lang?.lowercase() in TYPESCRIPT_LANGS) Language.TYPESCRIPT else Language.JAVASCRIPT
            val range = TSRange(pointAt(bytes, body.startByte), pointAt(bytes, body.endByte), body.startByte, body.endByte)
            handler(scriptLanguage, parseRange(path, scriptLanguage, bytes, range))
        }
    }

    private fun parseRange(path: String, language: Language, bytes: ByteArray, range: TSRange?): ParseEvent {
        val parser = TSParser()
        parser.setLanguage(GrammarLoader.grammar(language))
        range?.let { parser.setIncludedRanges(arrayOf(it)) }
        val tree = parser.parse(ByteArray(CHUNK), null, { buffer, offset, _ ->
            val count = (bytes.size - offset).coerceIn(0, buffer.size)
            System.arraycopy(bytes, offset, buffer, 0, count)
            count
        }, TSInputEncoding.TSInputEncodingUTF8) ?: throw IllegalStateException("Could not parse $path as ${language.id}")
        return ParseEvent(copyTree(TSTreeCursor(tree.rootNode)), bytes)
    }

    /**
     * Copies the cursor's tree into [ParseNode]s, leaving out anonymous leaves (operators and
     * punctuation), so a binary expression has just its two operands. Iterative, so deep trees
     * cannot overflow the stack.
     */
    private fun copyTree(cursor: TSTreeCursor): ParseNode {
        val root = toNode(cursor, null)!!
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
            current = toNode(cursor, parent)
            descend = true
        }
    }

    private fun toNode(cursor: TSTreeCursor, parent: ParseNode?): ParseNode? {
        val node = cursor.currentNode()
        if (!node.isNamed && node.childCount == 0) return null
        return ParseNode(node.type, node.isNamed, node.isExtra, node.startByte, node.endByte, node.startPoint.row + 1, parent)
            .also { parent?.addChild(it, cursor.currentFieldName()) }
    }

    /** Row and byte column of [offset], as tree-sitter counts them. */
    private fun pointAt(bytes: ByteArray, offset: Int): TSPoint {
        var row = 0
        var lineStart = 0
        for (i in 0 until offset) {
            if (bytes[i] == '\n'.code.toByte()) {
                row++
                lineStart = i + 1
            }
        }
        return TSPoint(row, offset - lineStart)
    }

    private const val CHUNK = 64 * 1024
}
