/*
 * Pairs a line number and text with a call that defaults to null.
 */
package com.altatix.logindexer.model

data class LogTemplate(
    val line: Int,
    val text: String,
    val call: String? = null,
)
