package com.altatix.diagnostic.cpp

/** A `note:` that follows a C++ error; [library] marks one in a library header. */
data class TemplateNote(
    val path: String,
    val line: Int,
    val column: Int,
    val message: String,
    val library: Boolean,
)

/**
 * One C++ error head with its notes, anchored at first-party code; [selectedMessage] is the note
 * that best explains the failure.
 */
data class DistilledTemplateError(
    val path: String,
    val line: Int,
    val column: Int,
    val message: String,
    val code: String?,
    val selectedMessage: String?,
    val libraryNoteCount: Int,
    val notes: List<TemplateNote>,
)
