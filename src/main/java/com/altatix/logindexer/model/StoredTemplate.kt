package com.altatix.logindexer.model

/**
 * One log statement as stored in the index and returned in search results.
 */
data class StoredTemplate(
    val path: String,
    val line: Int,
    val text: String,
    /** Enclosing call name, if known. */
    val call: String? = null,
    /** Language label (`Kotlin`, `Java`, …), if known. */
    val language: String? = null,
)
