package app.logindex

/** A parsed file, or one `<script>` block of a markup file, over the UTF-8 bytes of the whole file. */
class ParseEvent internal constructor(val root: ParseNode, private val utf8: ByteArray) {
    fun bytes(): ByteArray = utf8

    fun textOf(node: ParseNode): String = textBetween(node.startByte, node.endByte)

    fun textBetween(start: Int, end: Int): String = String(utf8, start, end - start, Charsets.UTF_8)
}
