/*
 * Holds a literal text piece, with two flags for placeholder adjacency.
 */
package com.altatix.logindexer.model

data class FixedText(
    val text: String,
    val afterPlaceholder: Boolean,
    val beforePlaceholder: Boolean,
)
