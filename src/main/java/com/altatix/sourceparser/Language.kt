/*
 * Lists the languages the index knows, each with the node-type sets of its tree-sitter grammar,
 * and maps file names to languages. Indexer stores id in the files table and uses functions and
 * types to pick declarations for the symbols table. detect chooses a language by file extension or
 * by the interpreter on a `#!` line, and fromId turns a stored id back into an entry. Languages in
 * MARKUP are parsed by SourceParser once for the whole file and again for each script block.
 */
package com.altatix.sourceparser

/**
 * A source language the index knows. [id] is the label stored in `files.language`; [code] is
 * false for markup, whose own tree holds no strings. [calls], [functions] and [types] are the
 * grammar's node types of calls, function declarations or literals, and type declarations.
 */
enum class Language(
    val id: String,
    val code: Boolean,
    val calls: Set<String>,
    val functions: Set<String>,
    val types: Set<String>,
) {
    /**
     * functions also lists getters, setters and anonymous functions; Indexer keeps a name only
     * where a name field or name-like child exists.
     */
    KOTLIN(
        "Kotlin", true, setOf("call_expression", "constructor_invocation"),
        setOf("function_declaration", "secondary_constructor", "anonymous_function", "getter", "setter"),
        setOf("class_declaration", "object_declaration", "companion_object"),
    ),
    JAVA(
        "Java", true, setOf("method_invocation", "object_creation_expression", "explicit_constructor_invocation"),
        setOf("method_declaration", "constructor_declaration", "compact_constructor_declaration"),
        setOf("class_declaration", "interface_declaration", "enum_declaration", "record_declaration", "annotation_type_declaration"),
    ),
    JAVASCRIPT(
        "JavaScript", true, setOf("call_expression", "new_expression"),
        setOf("function_declaration", "generator_function_declaration", "method_definition"),
        setOf("class_declaration", "class"),
    ),
    TYPESCRIPT(
        "TypeScript", true, setOf("call_expression", "new_expression"),
        setOf("function_declaration", "generator_function_declaration", "method_definition", "function_signature", "method_signature"),
        setOf("class_declaration", "class", "abstract_class_declaration", "interface_declaration", "enum_declaration", "type_alias_declaration"),
    ),
    /**
     * TSX reuses TYPESCRIPT's sets; TYPESCRIPT is constructed earlier, so its properties are
     * already set when TSX is built.
     */
    TSX("TSX", true, TYPESCRIPT.calls, TYPESCRIPT.functions, TYPESCRIPT.types),
    /**
     * Markup entries have empty sets, so their own trees yield no symbols; names come from their
     * script blocks, parsed as JAVASCRIPT or TYPESCRIPT.
     */
    HTML("HTML", false, emptySet(), emptySet(), emptySet()),
    VUE("Vue", false, emptySet(), emptySet(), emptySet()),
    SVELTE("Svelte", false, emptySet(), emptySet(), emptySet()),
    PHP(
        "PHP", true, setOf("function_call_expression", "member_call_expression", "scoped_call_expression", "nullsafe_member_call_expression", "object_creation_expression"),
        setOf("function_definition", "method_declaration", "anonymous_function", "arrow_function"),
        setOf("class_declaration", "interface_declaration", "trait_declaration", "enum_declaration"),
    ),
    SCALA(
        "Scala", true, setOf("call_expression", "instance_expression"),
        setOf("function_definition", "function_declaration"),
        setOf("class_definition", "object_definition", "trait_definition", "enum_definition"),
    ),
    DART(
        "Dart", true, setOf("selector", "new_expression", "const_object_expression"),
        setOf("function_signature", "method_signature", "function_expression"),
        setOf("class_definition", "enum_declaration", "mixin_declaration", "extension_declaration"),
    ),
    BASH("Bash", true, setOf("command"), setOf("function_definition"), emptySet()),
    /**
     * GROOVY is detected but GrammarLoader has no grammar for it, so indexing a Groovy file
     * records a skipped reason instead of symbols.
     */
    GROOVY("Groovy", true, emptySet(), emptySet(), emptySet()),
    /**
     * For Go, a type_spec node is the declaration; its name is read through the name field.
     */
    GO(
        "Go", true, setOf("call_expression"),
        setOf("function_declaration", "method_declaration"),
        setOf("type_spec"),
    ),
    PYTHON("Python", true, setOf("call"), setOf("function_definition"), setOf("class_definition")),
    CPP(
        "C++", true, setOf("call_expression", "new_expression"),
        setOf("function_definition", "lambda_expression"),
        setOf("class_specifier", "struct_specifier", "union_specifier", "enum_specifier"),
    ),
    C(
        "C", true, setOf("call_expression"), setOf("function_definition"),
        setOf("struct_specifier", "union_specifier", "enum_specifier"),
    ),
    RUST(
        "Rust", true, setOf("call_expression", "macro_invocation"),
        setOf("function_item"),
        setOf("struct_item", "enum_item", "union_item", "trait_item", "impl_item"),
    ),
    CSHARP(
        "C#", true, setOf("invocation_expression", "object_creation_expression"),
        setOf("method_declaration", "constructor_declaration", "local_function_statement"),
        setOf("class_declaration", "interface_declaration", "struct_declaration", "enum_declaration", "record_declaration"),
    ),
    RUBY("Ruby", true, setOf("call"), setOf("method", "singleton_method"), setOf("class", "module")),
    SWIFT(
        "Swift", true, setOf("call_expression", "constructor_expression"),
        setOf("function_declaration", "init_declaration"),
        setOf("class_declaration", "protocol_declaration"),
    ),
    OBJC(
        "Objective-C", true, setOf("message_expression", "call_expression"),
        setOf("method_definition", "function_definition"),
        setOf("class_interface", "class_implementation", "protocol_declaration"),
    ),
    /**
     * Lua has no type declarations, so every Lua symbol is stored as callable.
     */
    LUA(
        "Lua", true, setOf("call"),
        setOf("function_definition_statement", "local_function_definition_statement", "function_definition"),
        emptySet(),
    ),
    ;

    companion object {
        /** Markup languages: their code lives in `<script>` blocks. */
        val MARKUP: Set<Language> = setOf(HTML, VUE, SVELTE)

        /**
         * Keys are lowercase because detect lowercases the extension, and only the last extension
         * counts: "a.d.ts" gives TYPESCRIPT, "x.tar.gz" gives null.
         */
        private val EXTENSIONS: Map<String, Language> = mapOf(
            "kt" to KOTLIN, "kts" to KOTLIN, "java" to JAVA,
            "js" to JAVASCRIPT, "jsx" to JAVASCRIPT, "mjs" to JAVASCRIPT, "cjs" to JAVASCRIPT,
            "ts" to TYPESCRIPT, "mts" to TYPESCRIPT, "cts" to TYPESCRIPT, "tsx" to TSX,
            "html" to HTML, "htm" to HTML, "vue" to VUE, "svelte" to SVELTE,
            "php" to PHP, "scala" to SCALA, "sc" to SCALA, "dart" to DART,
            "sh" to BASH, "bash" to BASH, "groovy" to GROOVY, "gradle" to GROOVY,
            "go" to GO, "py" to PYTHON,
            "cc" to CPP, "cpp" to CPP, "cxx" to CPP, "c++" to CPP, "hpp" to CPP, "hh" to CPP, "hxx" to CPP, "h++" to CPP,
            "c" to C, "h" to C, "rs" to RUST, "cs" to CSHARP, "rb" to RUBY, "rake" to RUBY,
            "swift" to SWIFT, "m" to OBJC, "mm" to OBJC, "lua" to LUA,
        )

        /** Interpreter named on a `#!` line → language. */
        private val INTERPRETERS: Map<String, Language> = mapOf(
            "sh" to BASH, "bash" to BASH, "zsh" to BASH, "python" to PYTHON, "node" to JAVASCRIPT,
            "ruby" to RUBY, "php" to PHP, "lua" to LUA, "groovy" to GROOVY,
        )

        /**
         * An exact, case-sensitive match on id, scanning all entries in declaration order.
         */
        fun fromId(id: String): Language? = entries.firstOrNull { it.id == id }

        /**
         * The language of [path] by its extension. Only a file whose extension says nothing has
         * its [content] read, for a `#!` line such as `#!/usr/bin/env python3`.
         */
        fun detect(path: String, content: () -> String): Language? {
            val name = path.substringAfterLast('/')
            // Any dot decides, even a leading one: ".bashrc" looks up "bashrc", finds nothing, and
            // its content is never read.
            if (name.contains('.')) return EXTENSIONS[name.substringAfterLast('.').lowercase()]
            // An empty file gives an empty first line and null.
            val firstLine = content().lineSequence().firstOrNull().orEmpty()
            if (!firstLine.startsWith("#!")) return null
            // For example, "#!/usr/bin/env -S python3 -u" gives words env, -S, python3, -u.
            val words = firstLine.removePrefix("#!").trim().split(Regex("\\s+")).map { it.substringAfterLast('/') }
            // `#!/usr/bin/env -S python3` names the program after env and its options.
            val program = if (words.first() == "env") words.drop(1).firstOrNull { !it.startsWith("-") } else words.first()
            // Trailing digits and dots are trimmed, so "python3.11" looks up "python" and "lua5.4"
            // looks up "lua"; a null program matches nothing.
            return INTERPRETERS[program?.trimEnd { it.isDigit() || it == '.' }]
        }
    }
}
