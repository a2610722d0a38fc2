package com.altatix.logindexer.model

/**
 * A source location: [file] and [line], with an optional [packagePath].
 *
 * [suffix] is the package path joined with the file, or just the file when there is
 * no package path.
 */
data class StackFrame(
    val file: String,
    val line: Int,
    val packagePath: String? = null,
) {
    /**
     * An empty packagePath counts as missing: ("A.kt", "com/x") gives "com/x/A.kt".
     */
    val suffix: String get() = if (packagePath.isNullOrEmpty()) file else "$packagePath/$file"
}
