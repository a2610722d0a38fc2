/*
 * Bundles a line with before and after lists, RunHints.NONE hints, limit 5 and optional
 * loggerFile.
 */
package com.altatix.logindexer.model

data class OriginQuery(
    val line: String,
    val before: List<String> = emptyList(),
    val after: List<String> = emptyList(),
    val hints: RunHints = RunHints.NONE,
    val limit: Int = 5,
    val loggerFile: String? = null,
)
