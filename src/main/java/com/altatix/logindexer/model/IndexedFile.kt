/*
 * Holds one file's path, language, size, mtime and hash as values.
 */
package com.altatix.logindexer.model

data class IndexedFile(
    val path: String,
    val language: String,
    val size: Long,
    val mtime: Long,
    val hash: String,
)
