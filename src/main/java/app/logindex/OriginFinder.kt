/*
 * Finds the source locations a log line most likely came from. findOrigins first tries a stack
 * trace on or after the line and resolves its frames to indexed project files. It then gathers
 * candidate templates in collectCandidates: those in files the logger name resolves to, plus those
 * picked by rare-word lookup in selectTemplates. refreshTemplates re-parses files whose index rows
 * look stale, and each template is scored against the message, or the message joined with
 * neighboring lines. The survivors are sorted with the companion comparators. templateStore serves
 * every index lookup, and rootDir is the base for reading and relativizing files.
 */
package app.logindex

import com.altatix.client.response.OriginMatch
import com.altatix.logindexer.model.IndexedFile
import com.altatix.logindexer.model.OriginQuery
import com.altatix.logindexer.model.RunHints
import com.altatix.logindexer.model.StackFrame
import com.altatix.logindexer.model.StoredTemplate
import com.altatix.logindexer.parse.LogLine
import com.altatix.logindexer.template.TemplateMatcher
import com.altatix.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.math.ln

/**
 * Keeps no mutable state, so each call reflects whatever the index and the files under rootDir
 * hold at that moment.
 */
internal class OriginFinder(
    private val templateStore: LogIndexRepository,
    private val rootDir: Path,
) {
    fun findOrigins(query: OriginQuery): List<OriginMatch> {
        // A zero or negative limit returns before any parsing or index access.
        if (query.limit <= 0) return emptyList()
        // The detailed parse keeps both the logger-stripped line and the unstripped message that
        // collectCandidates may fall back to.
        val detailedLine = LogLine.parseDetailed(query.line)
        val line = detailedLine.line
        // A stack frame points at the exact source line, so it goes first;
        // a template candidate for the same file and line is dropped, and the
        // remaining candidates are never marked confident.
        val stackOrigin = findStackOrigin(query, line)
        val candidates = collectCandidates(query, detailedLine)
        val ranked = if (stackOrigin == null) {
            candidates
        } else {
            listOf(stackOrigin) + candidates
                .filterNot { it.file == stackOrigin.file && it.line == stackOrigin.line }
                .map { it.copy(confident = false) }
        }
        // The result is capped at 50; for example, a limit of 10 with a stack origin and 12
        // candidates returns the stack origin and the first 9 candidates.
        return ranked.take(query.limit.coerceAtMost(50))
    }

    // Reads a stack trace that starts on the triggering line or follows it,
    // and returns the first frame that resolves to a project file.
    private fun findStackOrigin(query: OriginQuery, line: LogLine): OriginMatch? {
        val context = buildList {
            // A one-line check of the triggering line decides which of the two ways the context is
            // gathered.
            if (StackTraceParser.parseStackFrames(listOf(query.line)).isEmpty()) {
                // The triggering line itself is not a frame, so the trace may
                // follow it. Until a frame has been seen, a new log line ends
                // the search.
                add(query.line)
                // Once a frame has been seen, later lines with a log prefix no longer stop the
                // loop, so up to MAX_TRACE_LINES following lines are kept.
                var foundFrame = false
                for (continuation in query.after.take(MAX_TRACE_LINES)) {
                    if (!foundFrame && LogLine.hasLogPrefix(continuation)) break
                    if (StackTraceParser.parseStackFrames(listOf(continuation)).isNotEmpty()) foundFrame = true
                    add(continuation)
                }
            } else {
                // The trace begins on the triggering line itself.
                add(query.line)
                // Here following lines are not checked for log prefixes at all.
                addAll(query.after.take(MAX_TRACE_LINES))
            }
        }
        // Each entry pairs an index into context with a frame; index 0 is the triggering line
        // itself.
        val frames = StackTraceParser.parseStackFrames(context)
        if (frames.isEmpty()) return null
        val firstFrameIndex = frames.minOf { it.first }
        val isErrorLine = line.level == "error" || ERROR_LINE_PATTERN.containsMatchIn(line.message)
        // Outside error lines, a trace starting more than a few lines later is not taken.
        if (firstFrameIndex != 0 && !isErrorLine && firstFrameIndex > 3) return null
        // Frames are tried in parse order and the first one that resolves wins; score stays 0
        // because no template scoring took place.
        return frames.firstNotNullOfOrNull { (_, frame) ->
            val file = resolveFramePath(frame, query.hints) ?: return@firstNotNullOfOrNull null
            OriginMatch(
                file = file,
                line = frame.line,
                snippet = readSourceLine(file, frame.line),
                score = 0,
                confident = true,
                matchedBy = "stack-frame",
            )
        }
    }

    private fun resolveFramePath(frame: StackFrame, hints: RunHints): String? {
        val packagePath = frame.packagePath
        // A non-null packagePath, even an empty one, always returns from this branch. The filename
        // lookup asks for at most 2 paths, which is enough for singleOrNull to tell a unique hit
        // from an ambiguous one.
        if (packagePath != null) {
            // The package suffix is tried first; only a frame with a package
            // falls back to a filename that matches exactly one file.
            return firstInFolders(hints, templateStore.findFilesAtPath(frame.suffix))
                ?: if (packagePath.isEmpty()) null else templateStore.findFilesAtPath(frame.file, 2).singleOrNull()
        }
        // Frames from dependencies and generated code never point at project sources.
        val ref = frame.file.replace('\\', '/')
        // A path containing '<' is skipped as well.
        if (SKIP_PATH_FRAGMENTS.any(ref::contains)) return null
        // Path.of can throw on characters the file system rejects; runCatching turns that into
        // null, so such refs, like relative ones, go on to the suffix search.
        val absolutePath = runCatching { Path.of(ref) }.getOrNull()
            ?.takeIf(Path::isAbsolute)
            ?.normalize()
        val root = rootDir.normalize()
        // Path.startsWith compares whole name elements, so a sibling directory that merely shares
        // the root's name prefix is not treated as inside the root.
        if (absolutePath != null && absolutePath.startsWith(root)) {
            val relative = root.relativize(absolutePath).toString().replace('\\', '/')
            // The lookup result is accepted only when it equals the relative path; otherwise the
            // result is null, with no suffix fallback.
            return templateStore.findFilesAtPath(relative).firstOrNull { it == relative }
        }
        // Otherwise match ever shorter path suffixes against the index.
        val segments = ref.trim('/').split('/').filter { it.isNotEmpty() && it != "." }
        val maxSegments = segments.size.coerceAtMost(6)
        // minSegments is 1 only for a single-segment ref, and only then does the loop reach the
        // length-1 bare-filename check.
        val minSegments = 2.coerceAtMost(segments.size)
        for (length in maxSegments downTo minSegments) {
            val suffix = segments.takeLast(length).joinToString("/")
            val matches = templateStore.findFilesAtPath(suffix, PATH_LOOKUP_LIMIT)
            if (length == 1 && matches.size != 1) return null // ambiguous bare filename: no guess
            firstInFolders(hints, matches)?.let { return it }
            if (length == minSegments) return null
        }
        return null
    }

    /**
     * frame.line is 1-based; a line out of range, a negative line or an unreadable file yields an
     * empty snippet, and long lines are cut to 300 characters.
     */
    private fun readSourceLine(file: String, line: Int): String =
        runCatching {
            Files.readAllLines(rootDir.resolve(file)).getOrNull(line - 1)?.trim()?.take(300)
        }.getOrNull().orEmpty()

    private fun collectCandidates(
        query: OriginQuery,
        detailedLine: LogLine.Detailed,
    ): List<OriginMatch> {
        val line = detailedLine.line
        val loggerPaths = buildSet<String> {
            // A logger file named by the caller counts like a resolved logger.
            query.loggerFile?.takeIf(String::isNotBlank)?.let { add(it) }
            line.logger?.let { addAll(templateStore.findPackageFiles(it)) }
        }
        // Only when no logger path resolved is the message matched with its
        // logger prefix left in.
        val unstrippedMessage = if (loggerPaths.isEmpty()) detailedLine.unstrippedLoggerMessage else null
        // If the message is empty after whitespace normalization, no template lookup is done.
        val normalizedMessage = TemplateMatcher.normalizeWhitespace(unstrippedMessage ?: line.message)
        if (normalizedMessage.isEmpty()) return emptyList()
        // True only when the message was stripped, the logger name counts as nested, and no file
        // resolved for it.
        val nestedLogger = unstrippedMessage == null &&
            line.logger?.let(SymbolPathMatcher::isNested) == true &&
            loggerPaths.isEmpty()
        // Up to 5 lines on each side, reduced to their message part, feed bestMatch for templates
        // that span several lines.
        val contextBefore = query.before.takeLast(MAX_CONTEXT_LINES)
            .map { TemplateMatcher.normalizeWhitespace(LogLine.parseLine(it).message) }
        val contextAfter = query.after.take(MAX_CONTEXT_LINES)
            .map { TemplateMatcher.normalizeWhitespace(LogLine.parseLine(it).message) }
        val weightMinimum = TemplateMatcher.previewLength(normalizedMessage)
        // Example: for the message "ok" this is min(6, 2) = 2, so an anchored match inside the
        // logger's own files needs a weight of only 2.
        val loggerWeightMinimum = minOf(MIN_GROUPED_MATCH_WEIGHT, normalizedMessage.length)
        val targetTokens = WordExtractor.extractWords(normalizedMessage)
        // The logger-file lookup runs only when some path resolved; distinct removes templates
        // found by both routes before stale files are re-read.
        val candidates = loggerPaths.takeIf { it.isNotEmpty() }
            ?.let(templateStore::findTemplatesByPaths)
            .orEmpty()
            .plus(selectTemplates(targetTokens))
            .distinct()
            .let(::refreshTemplates)
            .mapNotNull { template ->
                val language = template.language
                    ?.let { Language.fromId(it) }
                    ?: Language.detect(template.path) { "" }
                val match = bestMatch(
                    template = template.text, language = language, message = normalizedMessage,
                    before = contextBefore, after = contextAfter,
                )
                // Templates that do not match at all are dropped before any flags are computed.
                if (match.score <= 0) return@mapNotNull null
                // Templates in a file the logger resolves to count as a logger match.
                val isExactLoggerMatch = template.path in loggerPaths ||
                    (unstrippedMessage == null &&
                        line.logger?.let { SymbolPathMatcher.matchesSymbol(it, template.path) } == true)
                // The lower threshold applies only to anchored matches in the logger's files;
                // every other match needs the full preview length.
                val minimumWeight = if (isExactLoggerMatch && match.anchored) {
                    loggerWeightMinimum
                } else {
                    weightMinimum
                }
                if (match.score < minimumWeight) return@mapNotNull null
                val isTest = isTestPath(template.path)
                // A line without a level never counts as a level match.
                val isLevelMatch = line.level?.let { LogLevelMapper.mapLevelName(template.call) == it } == true
                val isCallMatch = LogLevelMapper.isLogCall(template.call)
                // A nested logger name only accepts anchored log calls outside
                // tests that cover enough of the message.
                if (nestedLogger && (
                    isTest || !isCallMatch || !match.anchored || match.coverage < 0.45
                )) return@mapNotNull null
                // Test templates outside test runs are kept but get isAllowed false, which ranks
                // them after every allowed candidate.
                Candidate(
                    template = template, match = match, language = language,
                    isAllowed = query.hints.testRun || !isTest,
                    isLoggerMatch = isExactLoggerMatch,
                    isLevelMatch = isLevelMatch, isCallMatch = isCallMatch,
                    isFolderMatch = query.hints.folders.any { folder ->
                        template.path.startsWith("$folder/")
                    },
                )
            }
            // Prefer the hinted file extensions, unless no candidate has one.
            .let { all ->
                if (query.hints.extensions.isEmpty()) all
                else all.filter { it.extension in query.hints.extensions }.ifEmpty { all }
            }
            .sortedWith(originRanking)
        if (candidates.isEmpty()) return emptyList()

        // Candidates are sorted by originRanking, so index 0 is the top hit.
        val best = candidates[0]
        val runnerUp = candidates.getOrNull(1)
        // A runner-up that ties on every ranking key leaves the top hit uncertain.
        val isAmbiguous = runnerUp != null && candidateRanking.compare(best, runnerUp) >= 0
        // Only the first entry can be confident or carry a comparative reason; the others report
        // their own reason.
        return candidates.mapIndexed { index, candidate ->
            OriginMatch(
                file = candidate.template.path,
                line = candidate.template.line,
                snippet = candidate.template.text,
                score = candidate.score,
                confident = index == 0 && !isAmbiguous,
                matchedBy = if (index == 0) reasonFor(candidate, runnerUp) else candidate.reason,
            )
        }
    }

    // Names what set the top candidate apart from the runner-up.
    private fun reasonFor(best: Candidate, runnerUp: Candidate?): String = when {
        // The checks run in order, and the first flag the best candidate holds but the runner-up
        // lacks names the reason.
        runnerUp == null -> "template"
        best.isLoggerMatch && !runnerUp.isLoggerMatch -> "logger"
        best.isLevelMatch && !runnerUp.isLevelMatch -> "level"
        best.score > runnerUp.score -> "template"
        best.isFolderMatch && !runnerUp.isFolderMatch -> if (best.isLoggerMatch) "logger" else "module"
        else -> best.reason
    }

    // Multi-line call sites are recovered only through neighboring context.
    private fun bestMatch(
        template: String,
        language: Language?,
        message: String,
        before: List<String>,
        after: List<String>,
    ): TemplateMatcher.Match {
        // Example: a template with 2 newlines gives a window of 2; the message is retried with
        // (before, after) line counts of (0,1), (0,2), (1,0), (1,1) and (2,0), each limited by how
        // much context exists.
        var best = TemplateMatcher.findMatch(template, message, language)
        val maxWindow = template.count { it == '\n' }.coerceAtMost(MAX_SPLIT_WINDOW)
        if (maxWindow == 0) return best
        for (prefixCount in 0..minOf(maxWindow, before.size)) {
            for (suffixCount in 0..minOf(maxWindow - prefixCount, after.size)) {
                if (prefixCount == 0 && suffixCount == 0) continue
                val combined = buildList {
                    if (prefixCount > 0) addAll(before.takeLast(prefixCount))
                    add(message)
                    if (suffixCount > 0) addAll(after.take(suffixCount))
                }.joinToString(" ")
                val candidate = TemplateMatcher.findMatch(
                    template,
                    TemplateMatcher.normalizeWhitespace(combined),
                    language,
                )
                // An anchored match beats an unanchored one whatever the scores; on a score tie
                // the earlier combination stays.
                if (isBetterMatch(candidate, best)) best = candidate
            }
        }
        return best
    }

    private fun isBetterMatch(
        candidate: TemplateMatcher.Match,
        current: TemplateMatcher.Match,
    ): Boolean = if (candidate.anchored != current.anchored) {
        candidate.anchored
    } else {
        candidate.score > current.score
    }

    private fun selectTemplates(targetTokens: List<String>): List<StoredTemplate> {
        // Words that the index does not know get no entry and are never queried.
        val tokenRows = templateStore.countTemplatesByWord(targetTokens)
        if (tokenRows.isEmpty()) return emptyList()

        val tokens = linkedSetOf<String>()
        var selectedRows = 0
        // The rarest words come first, with ties broken alphabetically. The first word is always
        // taken even if it alone exceeds the row budget; after that a word is taken only while the
        // running row count stays within 60,000 and fewer than 12 are chosen.
        tokenRows.entries
            .sortedWith(compareBy(Map.Entry<String, Int>::value).thenBy(Map.Entry<String, Int>::key))
            .forEach { (token, matchedRows) ->
                if (tokens.size == MAX_QUERY_TOKENS) return@forEach
                if (tokens.isNotEmpty() && selectedRows + matchedRows > MAX_TOKEN_MATCH_ROWS) return@forEach
                tokens += token
                selectedRows += matchedRows
            }
        var addedTokens = 0
        // Words skipped for the budget above cannot fit here either, since selectedRows only
        // grows. This pass therefore adds words, in message order, only after the 12-word cap was
        // reached, bringing the total to at most 16.
        for (token in targetTokens) {
            if (addedTokens == MAX_SCAN_QUERY_TOKENS) break
            val matchedRows = tokenRows[token] ?: continue
            if (token in tokens || selectedRows + matchedRows > MAX_TOKEN_MATCH_ROWS) continue
            tokens += token
            selectedRows += matchedRows
            addedTokens++
        }
        if (tokens.isEmpty()) return emptyList()

        val orderedTokens = tokens.toList()
        // Rarer words weigh more: a word in 1 row gets 1.0, and one in 100 rows gets 1/(1+ln 100),
        // about 0.18.
        val tokenWeights = orderedTokens.associateWith { token ->
            1.0 / (1.0 + ln(tokenRows.getValue(token).toDouble()))
        }
        val scores = HashMap<Long, Double>()
        // Each returned (word, id) pair adds that word's weight, so a template's score sums the
        // weights of the selected words found in it.
        templateStore.findTemplateIdsByWord(orderedTokens, MAX_TOKEN_MATCH_ROWS).forEach { (token, templateId) ->
            scores.merge(templateId, tokenWeights.getValue(token), Double::plus)
        }
        // The 300 highest scores are fetched, with ties going to the lower id.
        return templateStore.findTemplatesByIds(
            scores.entries
                .sortedWith(compareByDescending<Map.Entry<Long, Double>>(Map.Entry<Long, Double>::value).thenBy(Map.Entry<Long, Double>::key))
                .take(MAX_SCAN_TEMPLATES)
                .map(Map.Entry<Long, Double>::key),
        )
    }

    private fun refreshTemplates(searchedTemplates: List<StoredTemplate>): List<StoredTemplate> {
        val queriedPaths = searchedTemplates.map(StoredTemplate::path).distinct()
        val indexedFiles = templateStore.indexedFilesByPath(queriedPaths)
        val freshByPath = queriedPaths.associateWith { path ->
            loadTemplates(path, indexedFiles[path])
        }
        // Files found unchanged keep their searched templates. A changed file contributes all of
        // its freshly parsed templates in place of the searched ones, and an empty fresh list
        // drops that file entirely.
        return searchedTemplates.filter { freshByPath[it.path] == null } +
            freshByPath.values.filterNotNull().flatten()
    }

    // Re-reads a file whose index row may be stale. Returns null when the
    // row's size and mtime, or else its content hash, show the file
    // unchanged; an empty list when the file cannot be read, its language
    // cannot be told, or parsing fails.
    private fun loadTemplates(path: String, indexed: IndexedFile?): List<StoredTemplate>? {
        // A file with no index row is always re-parsed, and a file that no longer exists yields an
        // empty list, which removes its stored templates.
        val source = rootDir.resolve(path)
        val attrs = runCatching {
            Files.readAttributes(source, BasicFileAttributes::class.java)
        }.getOrNull() ?: return emptyList()
        // Matching size and modification time skip reading the file at all.
        if (indexed != null && attrs.size() == indexed.size && attrs.lastModifiedTime().toMillis() == indexed.mtime) return null

        val bytes = runCatching { Files.readAllBytes(source) }.getOrNull() ?: return emptyList()
        // Otherwise the bytes are read, and a matching hash still counts as unchanged.
        if (indexed != null && Hashing.hash(bytes) == indexed.hash) return null

        val text = String(bytes, Charsets.UTF_8)
        // Detection is given at most the first 16,000 characters of the text.
        val language = indexed?.language?.let { Language.fromId(it) }
            ?: Language.detect(path) { text.take(16_000) }
            ?: return emptyList()
        return try {
            // Markup files may embed scripts, so their script grammars are loaded too.
            val languageIds = listOf(language.id) + if (language in Language.MARKUP) {
                listOf(Language.JAVASCRIPT.id, Language.TYPESCRIPT.id)
            } else {
                emptyList()
            }
            // Grammars are loaded before parsing.
            GrammarLoader.load(languageIds)
            val templates = mutableListOf<StoredTemplate>()
            // The callback's parsedLanguage can differ from language for scripts embedded in
            // markup, and collectTemplates stores that language's id.
            SourceParser.parse(path, language, text) { parsedLanguage, event ->
                templates.addAll(collectTemplates(path, parsedLanguage, event))
            }
            templates
        } catch (error: Exception) {
            System.err.println(
                "Could not read $path again for a log lookup: " +
                    "${error::class.simpleName}: ${error.message?.take(200)}",
            )
            emptyList()
        }
    }

    /**
     * Bundles a template with its match and ranking flags. isAnchored and score read through to
     * the match, while textWeight, placeholderCount and extension are computed once at
     * construction.
     */
    private class Candidate(
        val template: StoredTemplate,
        private val match: TemplateMatcher.Match,
        private val language: Language?,
        val isAllowed: Boolean,
        val isLoggerMatch: Boolean,
        val isLevelMatch: Boolean,
        val isCallMatch: Boolean,
        val isFolderMatch: Boolean,
    ) {
        val isAnchored: Boolean
            get() = match.anchored
        val score: Int
            get() = match.score
        val textWeight: Int = TemplateMatcher.fixedLength(template.text, language)
        val placeholderCount: Int = TemplateShapeParser.parseShape(template.text, language).placeholders
        /**
         * Example: "src/App.Test.KT" gives "kt", and a file name without a dot gives an empty
         * string.
         */
        val extension: String = template.path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        val reason: String
            get() = when {
                isLoggerMatch -> "logger"
                isLevelMatch -> "level"
                isFolderMatch -> "module"
                else -> "template"
            }
    }

    companion object {
        /**
         * Row budget for the selected words, also passed as the limit to the word-to-id lookup.
         */
        private const val MAX_TOKEN_MATCH_ROWS = 60_000

        private const val MAX_QUERY_TOKENS = 12

        private const val MAX_SCAN_TEMPLATES = 300

        private const val MAX_SCAN_QUERY_TOKENS = 4

        /**
         * Upper bound on the minimum weight of an anchored logger-file match.
         */
        private const val MIN_GROUPED_MATCH_WEIGHT = 6

        private const val MAX_CONTEXT_LINES = 5

        private const val MAX_SPLIT_WINDOW = 5

        private const val MAX_TRACE_LINES = 30

        // Result limit for one path suffix lookup.
        private const val PATH_LOOKUP_LIMIT = 20

        /**
         * Matches words ending in Exception or Error, such as IOException, as well as "Traceback"
         * and "panic:".
         */
        private val ERROR_LINE_PATTERN = Regex("""\w*(Exception|Error)\b|Traceback|panic:""")

        // Frames from dependencies and generated code never point at project sources.
        private val SKIP_PATH_FRAGMENTS: List<String> =
            listOf(
                "node_modules/", "site-packages/", "dist-packages/",
                "/go/pkg/mod/", "/usr/lib/", "/usr/local/lib/", "<",
            )

        /**
         * These names are compared with directory segments only, never with the file name.
         */
        private val testFolderNames: Set<String> =
            setOf("test", "tests", "__tests__", "spec", "specs", "androidTest", "testFixtures")

        /**
         * Matches file names such as UserServiceTest.kt, app.spec.ts, test_util.py and db_test.go.
         */
        private val testFilePattern: Regex = Regex(
            listOf(
                """(?:Test|Tests|Spec|Specs|IT)\.[^.]+$""",
                """\.(?:test|spec)\.[^.]+$""",
                """^test_.*\.py$""",
                """_test\.go$""",
            ).joinToString(separator = "|"),
        )

        /**
         * Primary keys, all descending: allowed, anchored, logger, level, call match, score,
         * folder. The ambiguity check in collectCandidates uses exactly these keys.
         */
        private val candidateRanking = compareByDescending<Candidate>(Candidate::isAllowed)
            .thenByDescending(Candidate::isAnchored)
            .thenByDescending(Candidate::isLoggerMatch)
            .thenByDescending(Candidate::isLevelMatch)
            .thenByDescending(Candidate::isCallMatch)
            .thenByDescending(Candidate::score)
            .thenByDescending(Candidate::isFolderMatch)

        /**
         * Extra tie-breakers prefer more fixed text and fewer placeholders, then fall back to
         * path, line and text so that the order is deterministic.
         */
        private val originRanking = candidateRanking
            .thenByDescending(Candidate::textWeight)
            .thenBy(Candidate::placeholderCount)
            .thenBy { it.template.path }
            .thenBy { it.template.line }
            .thenBy { it.template.text }

        fun isTestPath(path: String): Boolean {
            val segments = path.split('/')
            // Example: "src/test/kotlin/Foo.kt" is a test path through its folder, while
            // "lib/contest/Foo.kt" is not, because "contest" must equal a listed name exactly.
            return segments.dropLast(1).any(testFolderNames::contains) || testFilePattern.containsMatchIn(segments.last())
        }

        private fun collectTemplates(path: String, language: Language, event: ParseEvent): List<StoredTemplate> =
            LogTemplateExtractor.extractTemplates(language, event).map { template ->
                StoredTemplate(
                    path = path,
                    line = template.line,
                    text = template.text,
                    call = template.call,
                    language = language.id,
                )
            }

        /**
         * Returns the first match under a hinted folder, otherwise the first match, or null when
         * there are none.
         */
        private fun firstInFolders(hints: RunHints, matches: List<String>): String? =
            matches.firstOrNull { file -> hints.folders.any { file.startsWith("$it/") } }
                ?: matches.firstOrNull()
    }
}
