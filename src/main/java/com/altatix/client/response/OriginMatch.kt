package com.altatix.client.response

/** One source line that may have printed a log line, and what matched it. */
data class OriginMatch(
    val file: String,
    val line: Int,
    val snippet: String,
    val score: Int,
    val confident: Boolean,
    val matchedBy: String,
)
