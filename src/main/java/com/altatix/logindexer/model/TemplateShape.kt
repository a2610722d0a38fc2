package com.altatix.logindexer.model

/**
 * Describes a template by its fixed text segments and how many placeholders it has.
 */
data class TemplateShape(
    /** Fixed text segments of the template. */
    val fixed: List<FixedText>,
    /** Number of placeholders in the template. */
    val placeholders: Int,
)
