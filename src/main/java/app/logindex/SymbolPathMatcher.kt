/*
 * Decides whether a symbol such as a.b.C or a::b::C could be declared in a given file path. The
 * symbol is split on '.', '::' or '/', after dropping everything from '$' on and any trailing
 * Companion segment. matchesSymbol first requires the last segment to equal the file name without
 * its extension, or the parent directory for __init__ files. It then checks the remaining segments
 * against the directory path, falling back to the package name.
 */
package app.logindex

internal object SymbolPathMatcher {
    private val SEPARATOR_REGEX = Regex("(?:\\.|::|/)")

    fun pathSegments(symbol: String): List<String> {
        // Text from the first '$' on is dropped, so "Foo$1" becomes "Foo".
        val withoutArity = symbol.substringBefore('$')
        val segments = withoutArity
            .split(SEPARATOR_REGEX)
            .filter { it.isNotEmpty() }
        return when {
            // "com.x.Foo.Companion" becomes [com, x, Foo], while a lone "Companion" stays as it
            // is.
            segments.size >= 2 && segments.last() == "Companion" -> segments.dropLast(1)
            else -> segments
        }
    }

    fun isNested(symbol: String): Boolean = pathSegments(symbol).size >= 2

    fun matchesSymbol(symbol: String, filePath: String, packageName: String? = null): Boolean {
        val segments = pathSegments(symbol)
        if (segments.isEmpty()) return false

        val fileSegments = filePath.split('/')
        val leaf = fileSegments.last().substringBeforeLast('.')
        val fileContext = fileSegments.dropLast(1)
        val remainingSegments = segments.dropLast(1)
        val leafMatches = when {
            // For "pkg/mod/__init__.py" the leaf is __init__, so the symbol's last segment must
            // equal "mod", and the package context becomes [pkg].
            leaf == "__init__" && fileContext.isNotEmpty() -> fileContext.last() == segments.last()
            else -> leaf == segments.last()
        }
        if (!leafMatches) return false

        val packageContext = when {
            leaf == "__init__" && fileContext.isNotEmpty() -> fileContext.dropLast(1)
            else -> fileContext
        }

        return matchesTail(
            desired = remainingSegments,
            available = packageContext,
            packageName = packageName,
        )
    }

    fun matchesTail(
        desired: List<String>,
        available: List<String>,
        packageName: String?,
    ): Boolean {
        if (desired.isEmpty()) return true
        if (suffixMatches(desired, available)) return true
        if (packageName.isNullOrBlank()) return false

        val packageSegments = SEPARATOR_REGEX.split(packageName).filter { it.isNotEmpty() }
        // The package name must have exactly as many segments as desired, not merely end with them.
        return packageSegments.size == desired.size && suffixMatches(desired, packageSegments)
    }

    // Segments of two characters or fewer may also match as a prefix.
    private fun suffixMatches(desired: List<String>, available: List<String>): Boolean {
        if (desired.size > available.size) return false
        val tail = available.takeLast(desired.size)
        // Segments are compared pairwise against the last desired.size entries, and a short wanted
        // segment such as "ui" also accepts a directory named "uikit".
        return desired.zip(tail).all { (wanted, actual) ->
            actual == wanted || (wanted.length <= 2 && actual.startsWith(wanted))
        }
    }
}
