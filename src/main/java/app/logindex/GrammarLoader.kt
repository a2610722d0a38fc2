/*
 * Maps each Language to a tree-sitter grammar object and caches it, so a grammar is built at most
 * once per process however many threads ask for it. SourceParser asks for a grammar each time it
 * creates a parser. load lets a caller build a list of grammars ahead of any parsing, so that an
 * unknown id or a language without a grammar fails at once rather than partway through a run.
 */
package app.logindex

import com.altatix.sourceparser.Language
import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSLanguage
import org.treesitter.TreeSitterBash
import org.treesitter.TreeSitterC
import org.treesitter.TreeSitterCSharp
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterDart
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterHtml
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterLua
import org.treesitter.TreeSitterObjc
import org.treesitter.TreeSitterPhp
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRuby
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterScala
import org.treesitter.TreeSitterSvelte
import org.treesitter.TreeSitterSwift
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/** Loads tree-sitter grammars once each; loading one unpacks and links its native library. */
internal object GrammarLoader {
    /**
     * Concurrent because Indexer parses files on a parallel stream; computeIfAbsent runs the
     * constructor once per key and makes other callers for that key wait for it.
     */
    private val grammars = ConcurrentHashMap<Language, TSLanguage>()

    /** Loads the grammars of the languages with the given [ids]. */
    fun load(ids: Collection<String>) {
        // Ids are matched exactly against Language.id, which holds labels such as "Kotlin" or
        // "C#", so "kotlin" is rejected here.
        for (id in ids) grammar(Language.fromId(id) ?: throw IllegalArgumentException("Unknown language $id"))
    }

    /** The grammar of [language]; Vue files are read with the HTML grammar. */
    fun grammar(language: Language): TSLanguage = grammars.computeIfAbsent(language) {
        // The when covers every enum entry without an else, so adding a Language entry will not
        // compile until it gets a branch here.
        when (language) {
            Language.KOTLIN -> TreeSitterKotlin()
            Language.JAVA -> TreeSitterJava()
            Language.JAVASCRIPT -> TreeSitterJavascript()
            Language.TYPESCRIPT -> TreeSitterTypescript()
            Language.TSX -> TreeSitterTsx()
            // VUE is cached under its own key, so it gets its own HTML grammar instance, separate
            // from the one for HTML.
            Language.HTML, Language.VUE -> TreeSitterHtml()
            Language.SVELTE -> TreeSitterSvelte()
            Language.PHP -> TreeSitterPhp()
            Language.SCALA -> TreeSitterScala()
            Language.DART -> TreeSitterDart()
            Language.BASH -> TreeSitterBash()
            Language.GO -> TreeSitterGo()
            Language.PYTHON -> TreeSitterPython()
            Language.CPP -> TreeSitterCpp()
            Language.C -> TreeSitterC()
            Language.RUST -> TreeSitterRust()
            Language.CSHARP -> TreeSitterCSharp()
            Language.RUBY -> TreeSitterRuby()
            Language.SWIFT -> TreeSitterSwift()
            Language.OBJC -> TreeSitterObjc()
            Language.LUA -> TreeSitterLua()
            // The exception leaves the map without an entry, so every Groovy request throws again;
            // during indexing, Indexer.parse catches it and stores the message as the file's
            // skipped reason.
            Language.GROOVY -> throw IllegalArgumentException("No tree-sitter grammar for ${language.id}")
        }
    }
}
