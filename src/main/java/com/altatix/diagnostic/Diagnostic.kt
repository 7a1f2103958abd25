package com.altatix.diagnostic

/** How serious a [Diagnostic] is. */
enum class Severity {
    ERROR, WARNING, INFO,
}

/**
 * One finding of a tool: where it stands ([path] is null when the tool names no file), how serious
 * it is, its message and the tool's [code] for it, when there is one.
 */
data class Diagnostic(
    val path: String?,
    val line: Int,
    val column: Int?,
    val severity: Severity,
    val message: String,
    val code: String? = null,
    val endLine: Int? = null,
    val endColumn: Int? = null,
)
