package app.logindex

/**
 * One node of a parsed tree, copied out of tree-sitter so it outlives the native tree.
 * [startByte] and [endByte] are UTF-8 offsets into the whole file; [line] is 1-based.
 */
class ParseNode internal constructor(
    val type: String,
    val isNamed: Boolean,
    val isExtra: Boolean,
    val startByte: Int,
    val endByte: Int,
    val line: Int,
    val parent: ParseNode?,
) {
    private val childNodes = mutableListOf<ParseNode>()
    private val fieldNames = mutableListOf<String?>()

    val children: List<ParseNode> get() = childNodes

    /** Parent first, then its parent, up to the root. */
    val ancestors: Sequence<ParseNode> get() = generateSequence(parent) { it.parent }

    /** Every node below this one, in source order. */
    val descendants: Sequence<ParseNode>
        get() = childNodes.asSequence().flatMap { sequenceOf(it) + it.descendants }

    fun childByField(name: String): ParseNode? = fieldNames.indexOf(name).takeIf { it >= 0 }?.let(childNodes::get)

    fun findChild(vararg types: String): ParseNode? = childNodes.firstOrNull { it.type in types }

    internal fun addChild(child: ParseNode, field: String?) {
        childNodes += child
        fieldNames += field
    }
}
