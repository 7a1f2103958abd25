package com.altatix.diagnostic.sanitizer

/** One symbolized frame of a sanitizer stack. */
data class SanitizerFrame(
    val index: Int,
    val address: String?,
    val symbol: String,
    val location: String,
    val line: Int,
    val column: Int?,
    val isSystem: Boolean,
)

/** One stack of a report (the access, where it was freed or allocated, a leak, a thread). */
data class SanitizerStackGroup(
    val kind: String,
    val title: String,
    val thread: String? = null,
    val mutexes: List<String> = emptyList(),
    val frames: List<SanitizerFrame>,
)

/** One sanitizer report; [kind] is asan, lsan, msan, tsan or ubsan. */
data class SanitizerReport(
    val kind: String,
    val errorType: String,
    val summary: String,
    val location: String?,
    val groups: List<SanitizerStackGroup>,
)
