package app.logindex

import com.altatix.logindexer.model.LogTemplate
import com.altatix.logindexer.template.TemplateMatcher
import com.altatix.sourceparser.Language

/**
 * Extracts log-message templates from string literals, string concatenations and log calls
 * in parsed source.
 */
object LogTemplateExtractor {

    private val stringNodeTypes = setOf(
        "string_literal", "string", "template_string", "interpreted_string_literal",
        "raw_string_literal", "line_string_literal", "multi_line_string_literal",
        "verbatim_string_literal", "interpolated_string_expression",
        "interpolated_verbatim_string_text", "encapsed_string", "interpolated_string",
        "raw_string", "concatenated_string",
    )

    private val interpolationNodeTypes = setOf(
        "interpolated_expression", "interpolated_identifier", "template_substitution",
        "interpolation", "string_interpolation", "interpolated_string_interpolation",
        "string_template_expression", "template_expression",
    )

    private val annotationNodeTypes = setOf(
        "annotation", "marker_annotation", "single_annotation", "multi_annotation",
        "file_annotation", "decorator", "attribute_item", "inner_attribute_item",
        "attribute", "attribute_list",
    )

    private val binaryNodeTypes = setOf("binary_expression", "additive_expression", "binary_operator", "binary")

    private val concatOperators = setOf("+", ".", "..")

    private val blockNodeTypes = setOf(
        "statements", "block", "program", "source_file", "module", "statement_block",
        "compound_statement", "class_body", "function_body", "control_structure_body",
        "lambda_literal", "statement_list", "translation_unit", "body_statement",
        "declaration_list", "switch_block_statement_group", "switch_case", "switch_body",
        "when_entry", "enum_class_body", "chunk", "do_block", "then", "else",
    )

    private val functionNodeTypes = setOf(
        "arrow_function", "function_expression", "lambda", "lambda_expression",
        "anonymous_function", "func_literal", "closure_expression",
    )

    /** Languages in which an escaped `$` keeps its backslash when unescaping. */
    private val escapeLanguages = setOf(
        Language.KOTLIN, Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX,
        Language.HTML, Language.VUE, Language.SVELTE, Language.PHP, Language.SCALA,
        Language.DART, Language.BASH, Language.GROOVY,
    )

    private val formatCallNames = setOf(
        "format", "formatted", "sprintf", "trimindent", "trimmargin", "replace",
        "jointostring", "tostring", "lowercase", "uppercase",
    )
    private val logMethodNames = setOf("log", "msg", "msgf")
    private val logCallNames = setOf("log", "info", "warn", "error", "debug")
    private val printCallNames = setOf("print", "println")
    private val pythonPrintNames = setOf("print")
    private val coutPattern = Regex("^(?:std::)?(?:cout|cerr|clog|wcout|wcerr|wclog)\$")
    private val glogPattern = Regex("^(?:D|P|RAW_)?(?:LOG|VLOG|CHECK)(?:_IF)?\\s*\\(\\s*([A-Za-z_][A-Za-z0-9_]*)\\b")
    private val printfSpecifierPattern =
        Regex("%(?:\\d+\\$)?[-+ #0']*(?:\\d+|\\*)?(?:\\.(?:\\d+|\\*)?)?\$")
    private val stringPrefixPattern = Regex("^[rRbBcCuUlLfF\$@]*#*\$")
    private val identifierPattern = Regex("^[A-Za-z_][A-Za-z0-9_]*\$")
    private val logCallPattern =
        Regex("(?:^|\\.|::)(at(?:Trace|Debug|Info|Warn|Error)|Trace|Debug|Info|Warn|Warning|Error|Fatal|Panic)\\s*\\(")
    private val wordPattern = Regex("\\p{L}{3,}")

    /** A recognized log call: its [template], if any, and the non-string [arguments] still to be scanned. */
    private class Match(val template: LogTemplate?, val arguments: List<ParseNode>)

    private class StringBounds(
        val contentStart: Int,
        val contentEnd: Int,
        val raw: Boolean,
        val multiline: Boolean,
    )

    fun extractTemplates(language: Language, event: ParseEvent): List<LogTemplate> {
        if (!language.code) return emptyList()
        val templates = mutableListOf<LogTemplate>()
        // Depth-first walk; children are pushed reversed so they are visited in source order.
        val stack = ArrayDeque<ParseNode>()
        stack.addLast(event.root)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (node.isExtra || node.type in annotationNodeTypes) continue
            val logMatch = matchLogCall(language, event, node)
            if (logMatch != null) {
                logMatch.template?.let { templates.add(it) }
                for (child in logMatch.arguments.asReversed()) stack.addLast(child)
                continue
            }
            val operands: List<ParseNode>? = when {
                node.type in stringNodeTypes -> listOf(node)
                isConcatenation(language, event, node) -> {
                    val flat = flattenOperands(language, event, node)
                    if (flat.any { it.type in stringNodeTypes }) flat else null
                }
                else -> null
            }
            if (operands != null) {
                val template = buildTemplate(language, event, node, operands)
                template?.let { templates.add(it) }
                if (node.type !in stringNodeTypes) {
                    // Only strings in *non-string* operands can start a separate chain; strings
                    // in a pure literal concat ("a" + "b") are fragments of one template.
                    val nestedRoots = operands.filter { it.type !in stringNodeTypes }
                    for (child in nestedRoots.asReversed()) stack.addLast(child)
                } else {
                    // Scan the interpolations unless the template already has enough fixed text.
                    val parameterized =
                        template != null && TemplateMatcher.fixedLength(template.text, language) >= 10
                    if (!parameterized) {
                        for (child in collectInterpolations(node).asReversed()) stack.addLast(child)
                    }
                }
                continue
            }
            val children = node.children
            for (i in children.indices.reversed()) stack.addLast(children[i])
        }
        return templates
    }

    /** Recognizes a log/print statement call and splits its message chain. */
    private fun matchLogCall(language: Language, event: ParseEvent, node: ParseNode): Match? {
        val targets: Set<String> = when (language) {
            Language.JAVASCRIPT, Language.TYPESCRIPT, Language.TSX -> logCallNames
            Language.GO -> printCallNames
            Language.PYTHON -> pythonPrintNames
            else -> return null
        }
        if (node.type !in language.calls) return null
        val args = node.childByField("arguments") ?: node.findChild("arguments", "argument_list")
            ?: return null
        val operands = args.children.filter { it.isNamed && !it.isExtra && it.type != "keyword_argument" }
        if (operands.size < 2) return null
        val name = callName(event, node, operands.first()) ?: return null
        if (name.lowercase() !in targets) return null
        if (operands.first().type !in stringNodeTypes) return null
        // Needs at least two string arguments.
        if (operands.count { it.type in stringNodeTypes } < 2) return null
        // Skip when the first string already has placeholders.
        val first = operands.first()
        val formatString = templateText(language, event, first)
        if (TemplateShapeParser.parseShape(formatString, language).placeholders > 0) return null
        val text = operands
            .joinToString(" ") { describeArgForCall(language, event, it) }
            .take(2000)
        val hasWords = TemplateShapeParser.fixedTexts(text, language).any { wordPattern.containsMatchIn(it.text) }
        val template = if (hasWords) LogTemplate(computeLine(language, node), text, name) else null
        return Match(template, operands.filter { it.type !in stringNodeTypes })
    }

    private fun buildTemplate(
        language: Language,
        event: ParseEvent,
        node: ParseNode,
        parts: List<ParseNode>,
    ): LogTemplate? {
        val ancestors = node.ancestors
        if (ancestors.any { it.type.contains("import") || it.type == "package_clause" || it.type in annotationNodeTypes }) return null
        val parent = node.parent
        // A string that forms a whole expression statement on its own.
        if (parent != null && node.type in stringNodeTypes &&
            parent.type == "expression_statement" && parent.children.size == 1
        ) return null
        if (node.type in stringNodeTypes && language == Language.PYTHON) {
            val p = parent?.type
            if (p == "block" || p == "module") return null
        }
        var logName: String? = null
        var chainParts = parts
        if (language == Language.CPP && parts.size > 1 && isStreamShift(event, node)) {
            val head = event.textOf(parts.first()).trim()
            val match = glogPattern.find(head)
            if (match != null) {
                logName = match.groupValues[1].lowercase()
                chainParts = parts.drop(1)
            } else if (coutPattern.matches(head)) {
                logName = "println"
                chainParts = parts.drop(1)
            }
            if (chainParts.size > 1 &&
                event.textOf(chainParts.last()).trim().removePrefix("std::") == "endl"
            ) chainParts = chainParts.dropLast(1)
        }
        val text = chainParts.joinToString("") { describeArgForLog(language, event, it) }.take(2000)
        // A template needs at least one fixed word of three or more letters.
        if (TemplateShapeParser.fixedTexts(text, language).none { wordPattern.containsMatchIn(it.text) }) return null
        return LogTemplate(computeLine(language, node), text, logName ?: findCallerName(language, event, node))
    }

    private fun findCallerName(language: Language, event: ParseEvent, node: ParseNode): String? {
        // Walks up to the nearest enclosing call; a formatting call's name is only a fallback.
        var current = node.parent
        var steps = 0
        var formatFallback: String? = null
        while (current != null && steps < 12) {
            val type = current.type
            if (type in containerNodeTypes || type in language.functions ||
                type in language.types || type in functionNodeTypes) return formatFallback
            if ((type in language.calls || type.endsWith("call") ||
                    type.endsWith("invocation") || type.endsWith("call_expression")) &&
                node.startByte > current.startByte
            ) {
                val callee = callName(event, current, node)
                if (callee != null) {
                    if (callee.lowercase() !in formatCallNames) return callee
                    if (formatFallback == null) formatFallback = callee
                }
            }
            current = current.parent
            steps++
        }
        return formatFallback
    }

    private fun callName(event: ParseEvent, callNode: ParseNode, argNode: ParseNode): String? {
        val head = String(event.bytes(), callNode.startByte,
            (argNode.startByte - callNode.startByte).coerceAtLeast(0), Charsets.UTF_8)
        val name = identifierNear(event, callNode, argNode) ?: extractNameFromText(head)
        // For generic names such as log/msg, use the last level-like call in the head (e.g. `.Info(`).
        if (name != null && name.lowercase() in logMethodNames) {
            logCallPattern.findAll(head).lastOrNull()?.groupValues?.get(1)?.let { return it }
        }
        return name
    }

    /**
     * Callee name read from the call node's function/name/method/macro/type field, or from
     * its first named child that ends before the argument.
     */
    private fun identifierNear(event: ParseEvent, callNode: ParseNode, argNode: ParseNode): String? {
        val fn = callNode.childByField("function")
            ?: callNode.childByField("name")
            ?: callNode.childByField("method")
            ?: callNode.childByField("macro")
            ?: callNode.childByField("type")
            ?: callNode.children.firstOrNull { it.isNamed && !it.isExtra && it.endByte <= argNode.startByte }
            ?: return null
        if (fn.endByte > argNode.startByte) return null
        val name = event.textOf(fn).trim()
            .removePrefix("new ").trim()
            .substringAfterLast('.').substringAfterLast("::").substringAfterLast("->")
            .substringBefore('<').substringBefore('(').substringBefore('{')
            .substringBefore('!').trim().removeSuffix("?")
        return name.takeIf { it.isNotEmpty() && it.length <= 100 && identifierPattern.matches(it) }
    }

    private fun extractNameFromText(text: String): String? {
        val trimmed = text.trimEnd()
        val paren = trimmed.lastIndexOf('(')
        val brace = trimmed.lastIndexOf('{')
        val expr = if (maxOf(paren, brace) > 0) trimmed.substring(0, maxOf(paren, brace)) else trimmed
        val name = expr.substringBefore('!').trim()
            .substringAfterLast('.').substringAfterLast("::").substringAfterLast("->")
            .substringBefore('<').removePrefix("new ").trim().removeSuffix("?")
        return name.takeIf { it.isNotEmpty() && it.length <= 100 && identifierPattern.matches(it) }
    }

    private val containerNodeTypes = setOf(
        "block", "program", "source_file", "module", "statement_block", "compound_statement",
        "class_body", "function_body", "statement_list", "translation_unit", "declaration_list",
        "expression_statement",
    )

    // --- Concatenation detection

    private fun isConcatenation(language: Language, event: ParseEvent, node: ParseNode): Boolean {
        if (node.type !in binaryNodeTypes) return false
        val op = operatorText(event, node) ?: return false
        return op in concatOperators || (language == Language.CPP && op == "<<")
    }

    /** C++ iostream-style `<<` binary expression. */
    private fun isStreamShift(event: ParseEvent, node: ParseNode): Boolean =
        node.type in binaryNodeTypes && operatorText(event, node) == "<<"

    /** Returns the operator text of a two-operand binary expression, comments excluded. */
    private fun operatorText(event: ParseEvent, node: ParseNode): String? {
        // Dart's operator is a named node of its own; it lies in the gap between the operands.
        val operands = node.children.filter { !it.isExtra && it.type != "additive_operator" }
        if (operands.size != 2) return null
        val left = operands[0]
        val right = operands[1]
        val comments = node.children.filter { it.isExtra && it.startByte >= left.endByte && it.endByte <= right.startByte }
        val gap = if (comments.isEmpty()) {
            event.textBetween(left.endByte, right.startByte)
        } else {
            val sb = StringBuilder()
            var cursor = left.endByte
            for (comment in comments) {
                if (comment.startByte > cursor) sb.append(event.textBetween(cursor, comment.startByte))
                cursor = maxOf(cursor, comment.endByte)
            }
            if (right.startByte > cursor) sb.append(event.textBetween(cursor, right.startByte))
            sb.toString()
        }
        return gap.trim()
    }

    private fun flattenOperands(language: Language, event: ParseEvent, node: ParseNode): List<ParseNode> {
        return if (isConcatenation(language, event, node)) {
            node.children.filter { !it.isExtra && it.type != "additive_operator" }
                .flatMap { flattenOperands(language, event, it) }
        } else {
            listOf(node)
        }
    }

    private fun toPlaceholderText(text: String): String {
        val collapsed = text.replace(Regex("\\s+"), " ").trim()
        val isPlaceholder = collapsed.length <= 40 && !collapsed.contains('{') && !collapsed.contains('}')
        return if (isPlaceholder) "{$collapsed}" else "{}"
    }

    // --- String content reconstruction

    fun templateText(language: Language, event: ParseEvent, node: ParseNode): String {
        if (node.type == "concatenated_string") {
            // Adjacent pieces: strings keep their text, anything else becomes {} in place of a
            // trailing printf specifier.
            val sb = StringBuilder()
            for (child in node.children) {
                when {
                    child.isExtra -> continue
                    child.type in stringNodeTypes -> sb.append(templateText(language, event, child))
                    else -> {
                        val tail = printfSpecifierPattern.find(sb)
                        if (tail != null) sb.setLength(tail.range.first)
                        sb.append("{}")
                    }
                }
            }
            return sb.toString()
        }
        val interpolations = collectInterpolations(node)
        val core = if (interpolations.isNotEmpty()) {
            buildInterpolatedText(language, event, node, interpolations)
        } else {
            unquote(language, event.textOf(node))
        }
        return applyTrimMargin(language, event, node, core)
    }

    private fun collectInterpolations(node: ParseNode): List<ParseNode> {
        val found = mutableListOf<ParseNode>()
        for (child in node.children) {
            when (child.type) {
                in interpolationNodeTypes -> found.add(child)
                "string_content", "line_string_content", "multi_line_string_content" ->
                    child.children.filterTo(found) { it.type in interpolationNodeTypes }
            }
        }
        return found
    }

    private fun buildInterpolatedText(
        language: Language,
        event: ParseEvent,
        node: ParseNode,
        interpolations: List<ParseNode>,
    ): String {
        val rawText = event.textOf(node)
        val bounds = findStringBounds(language, rawText) ?: return unquote(language, rawText)
        val contentStart = node.startByte + rawText.substring(0, bounds.contentStart).toByteArray(Charsets.UTF_8).size
        val contentEnd = node.startByte + rawText.substring(0, bounds.contentEnd).toByteArray(Charsets.UTF_8).size
        val sb = StringBuilder(rawText.length)
        var cursor = contentStart
        for (interp in interpolations) {
            if (interp.startByte < cursor || interp.endByte > contentEnd) continue
            val interpText = event.textOf(interp)
            // Widen the span over a surrounding `${`...`}`, `#{`...`}` or `$` so the wrapper
            // is copied together with the expression.
            var start = interp.startByte
            var end = interp.endByte
            when {
                interpText.startsWith("\$") || interpText.startsWith("{") ||
                        interpText.startsWith("#") || interpText.startsWith("\\") -> Unit
                start - 2 >= cursor && event.textBetween(start - 2, start).let { it == "\${" || it == "#{" } &&
                        end + 1 <= contentEnd && event.textBetween(end, end + 1) == "}" -> {
                    start -= 2
                    end += 1
                }
                start - 1 >= cursor && event.textBetween(start - 1, start) == "\$" -> start -= 1
            }
            if (start > cursor) {
                val literal = event.textBetween(cursor, start)
                sb.append(if (bounds.raw) literal else unescape(language, literal, bounds.multiline))
            }
            val expr = event.textBetween(start, end)
            sb.append(if (isComplexText(expr)) "{}" else expr)
            cursor = end
        }
        if (cursor < contentEnd) {
            val tail = event.textBetween(cursor, contentEnd)
            sb.append(if (bounds.raw) tail else unescape(language, tail, bounds.multiline))
        }
        return sb.toString()
    }

    private fun isComplexText(text: String): Boolean {
        if (text.contains('\n') || text.length > 80 || text.contains('"') || text.contains('\'') ||
            text.startsWith("\\#")) return true
        val brace = text.indexOf('{')
        return brace >= 0 && text.indexOf('{', brace + 1) >= 0
    }

    private fun applyTrimMargin(language: Language, event: ParseEvent, node: ParseNode, text: String): String {
        if (language != Language.KOTLIN) return text
        val nav = node.parent ?: return text
        if (!(nav.type == "navigation_expression" && nav.startByte == node.startByte)) return text
        val call = nav.parent ?: return text
        if (!(call.type == "call_expression" && call.startByte == node.startByte)) return text
        val afterString = event.textOf(call).substring(minOf(event.textOf(call).length, event.textOf(node).length))
        if (!afterString.trimStart().startsWith(".trimMargin(")) return text
        val suffix = call.findChild("call_suffix")
        val arg = suffix?.descendants?.firstOrNull { it.type in stringNodeTypes }
        val prefix = if (arg != null) unquote(language, event.textOf(arg)) else "|"
        if (prefix.isEmpty()) return text
        return text.lines().joinToString("\n") { line ->
            val trimmed = line.trimStart(' ', '\t')
            if (trimmed.startsWith(prefix)) trimmed.substring(prefix.length) else line
        }
    }

    // --- Delimiter detection and unescaping

    private fun findStringBounds(language: Language, text: String): StringBounds? {
        if (language == Language.CPP) {
            val rawMatch = text.indexOf("R\"").takeIf { it in 0..2 }
            if (rawMatch != null && text.substring(0, rawMatch).all { it in "u8LU" }) {
                val openParen = text.indexOf('(', rawMatch + 2)
                if (openParen > 0) {
                    val delimiter = text.substring(rawMatch + 2, openParen)
                    val closing = ")$delimiter\""
                    if (text.endsWith(closing) && text.length - closing.length >= openParen + 1) {
                        return StringBounds(openParen + 1, text.length - closing.length, true, false)
                    }
                }
            }
        }
        val quotePos = text.indexOfFirst { it == '"' || it == '\'' || it == '`' }
        if (quotePos < 0) return null
        val prefix = text.substring(0, quotePos)
        // Scala string interpolators (s, f, raw, ...) are arbitrary identifiers.
        val scalaInterpolator =
            language == Language.SCALA && identifierPattern.matches(prefix)
        if (!stringPrefixPattern.matches(prefix) && !scalaInterpolator) return null
        val quote = text[quotePos]
        val tripleQuote = text.length >= quotePos + 6 &&
                text.startsWith(quote.toString().repeat(3), quotePos)
        val quoteLen = if (tripleQuote) 3 else 1
        val rustHashes = prefix.count { it == '#' }
        val closeLen = quoteLen + rustHashes
        val closeToken = quote.toString().repeat(quoteLen) + "#".repeat(rustHashes)
        val contentEnd = if (text.length - closeLen >= quotePos + quoteLen && text.endsWith(closeToken)) text.length - closeLen else text.length
        val raw = if (!scalaInterpolator) {
            prefix.any { it == 'r' || it == 'R' || it == '@' }
        } else prefix == "raw"
        val rawLike = raw || rustHashes > 0 ||
                (quote == '`' && language == Language.GO) ||
                (tripleQuote && (language == Language.KOTLIN || language == Language.SCALA))
        return StringBounds(quotePos + quoteLen, contentEnd, rawLike, tripleQuote)
    }

    fun unquote(language: Language, text: String): String {
        val bounds = findStringBounds(language, text) ?: return text
        val content = text.substring(bounds.contentStart, bounds.contentEnd)
        return if (bounds.raw) content else unescape(language, content, bounds.multiline)
    }

    private fun unescape(language: Language, text: String, multiline: Boolean): String {
        if (!text.contains('\\')) return text
        val dollarDelimited = language in escapeLanguages
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (c != '\\' || i + 1 >= text.length) {
                sb.append(c)
                i++
                continue
            }
            val n = text[i + 1]
            when {
                n == '\n' || n == '\r' -> {
                    val continueAt = when {
                        n == '\n' -> i + 2
                        text.getOrNull(i + 2) == '\n' -> i + 3
                        else -> -1
                    }
                    if (continueAt >= 0 && language != Language.PHP) {
                        if (language == Language.LUA) sb.append('\n')
                        var next = continueAt
                        if (language == Language.RUST || language == Language.SWIFT) {
                            while (next < text.length && (text[next] == ' ' || text[next] == '\t')) next++
                        }
                        i = next
                        continue
                    }
                    sb.append(c).append(n)
                }
                n == 'n' -> sb.append('\n')
                n == 't' -> sb.append('\t')
                n == 'r' -> sb.append('\r')
                n == 'u' -> {
                    val hex = text.substring(i + 2, minOf(text.length, i + 6))
                    if (hex.length == 4 && hex.all { it.isLetterOrDigit() } && hex.toIntOrNull(16) != null) {
                        sb.append(hex.toInt(16).toChar())
                        i += 6
                        continue
                    }
                    sb.append(c).append(n)
                }
                n == '$' -> if (dollarDelimited) sb.append(c).append(n) else sb.append(n)
                n == '\\' || n == '"' || n == '\'' || n == '`' -> sb.append(n)
                n == 's' && multiline && language == Language.JAVA -> sb.append(' ')
                else -> sb.append(c).append(n)
            }
            i += 2
        }
        return sb.toString()
    }

    // --- Statement line

    private fun computeLine(language: Language, node: ParseNode): Int {
        var current = node
        while (!isStatementKind(current.type)) {
            val parent = current.parent ?: break
            val type = parent.type
            if (type in blockNodeTypes || type in functionNodeTypes || type in language.functions
                || type in language.types) break
            current = parent
        }
        // Use the node's own line when the enclosing statement starts more than five lines earlier.
        return if (node.line - current.line > 5) node.line else current.line
    }

    private fun isStatementKind(type: String): Boolean =
        type.endsWith("_statement") || type.endsWith("_declaration") || type == "assignment" ||
                type == "short_var_declaration"

    /** Call argument: strings give their template text, other arguments a placeholder. */
    private fun describeArgForCall(language: Language, event: ParseEvent, node: ParseNode): String {
        return if (node.type in stringNodeTypes) templateText(language, event, node)
        else toPlaceholderText(event.textOf(node))
    }

    /** Message chain operand: strings give their template text, other operands a placeholder. */
    private fun describeArgForLog(language: Language, event: ParseEvent, node: ParseNode): String {
        return if (node.type in stringNodeTypes) templateText(language, event, node)
        else toPlaceholderText(event.textOf(node))
    }
}
