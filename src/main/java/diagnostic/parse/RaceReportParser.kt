/*
 * Scans Go race detector output and builds one GoRaceReport per "WARNING: DATA RACE" section. The
 * scan keeps local state: whether it is inside a race, the first access address, the groups
 * collected so far, the group that frames attach to, and a function line still waiting for its
 * file line. Access and goroutine-creation headers open new groups. Lines after a header pair up
 * as function and then file:line frames. A separator, a new race header or the end of the text
 * turns the pending groups into a report.
 */
package diagnostic.parse

import com.altatix.diagnostic.go.GoRaceGroup
import com.altatix.diagnostic.go.GoRaceReport
import com.altatix.diagnostic.go.GoStackFrame

/**
 * Parses Go race detector text into structured per-report diagnostics. Each [GoRaceReport]
 * preserves the access groups, goroutine creation groups, their frames, and runtime attribution.
 */
object RaceReportParser {
    private val raceHeaderRegex = Regex("^WARNING:\\s+DATA RACE\\s*$")
    private val separatorRegex = Regex("^={10,}\\s*$")
    private val accessLineRegex =
        Regex(
            "^(Previous\\s+)?(Read|Write|Atomic read|Atomic write)\\s+at\\s+(0x[0-9a-fA-F]+)\\s+by\\s+(main goroutine|goroutine\\s+(\\d+)):$",
            RegexOption.IGNORE_CASE,
        )
    private val goroutineHeaderRegex =
        Regex("^Goroutine\\s+(\\d+)\\s+\\(([^)]+)\\)\\s+created\\s+at:$")
    /**
     * Needs leading whitespace, so it is only ever applied to the untrimmed line.
     */
    private val frameLineRegex =
        Regex("^\\s+(.+?):(\\d+)(?:\\s+\\+(0x[0-9a-fA-F]+))?\\s*$")
    private val goRuntimePathRegex =
        Regex("(/libexec/src/|/usr/local/go/src/|/usr/lib/go/src/|^runtime/|^testing/|^sync/|^internal/)")

    fun parseRaceReports(text: String): List<GoRaceReport> {
        val reports = mutableListOf<GoRaceReport>()
        var inRace = false
        var currentAddress: String? = null
        var pendingGroups = mutableListOf<PendingRaceGroup>()
        var currentGroup: PendingRaceGroup? = null
        var pendingFunction: String? = null

        // A function line with no file line after it still becomes a frame, with a null file, line
        // and pc.
        fun flushFrame() {
            val fn = pendingFunction ?: return
            currentGroup?.frames?.add(
                GoStackFrame(
                    function = fn,
                    file = null,
                    line = null,
                    pc = null,
                    system = isRuntimeFrame(fn, null),
                )
            )
            pendingFunction = null
        }

        // flushFrame runs first, while currentGroup is still set, so a trailing function is not
        // lost. A report is added only when inside a race that has at least one group. All state
        // is then reset.
        fun flushRaceReport() {
            flushFrame()
            if (!inRace) return
            if (pendingGroups.isNotEmpty()) {
                val groups = pendingGroups.map { it.toRaceGroup() }
                val title = buildRaceTitle(groups, currentAddress)
                reports +=
                    GoRaceReport(
                        title = title,
                        address = currentAddress,
                        groups = groups,
                    )
            }
            inRace = false
            currentAddress = null
            pendingGroups = mutableListOf()
            currentGroup = null
            pendingFunction = null
        }

        for (rawLine in text.lineSequence()) {
            val trimmedLine = rawLine.trim()
            when {
                // A new header closes any open report even when no separator came first.
                raceHeaderRegex.matches(trimmedLine) -> {
                    flushRaceReport()
                    inRace = true
                }
                // Before the first header, every line is skipped, separators included.
                !inRace -> {
                    // Ignore text outside race sections.
                }
                separatorRegex.matches(trimmedLine) -> {
                    flushRaceReport()
                }
                // A blank line ends a function that is waiting for its file line.
                trimmedLine.isEmpty() -> {
                    flushFrame()
                }
                else -> {
                    val accessMatch = accessLineRegex.matchEntire(trimmedLine)
                    if (accessMatch != null) {
                        flushFrame()
                        val isPrevious = accessMatch.groupValues[1].isNotBlank()
                        val operation = accessMatch.groupValues[2].lowercase()
                        val address = accessMatch.groupValues[3]
                        // For "main goroutine", group 5 is empty, so the id is null and the title
                        // uses the literal text instead.
                        val goroutineId = accessMatch.groupValues[5].toIntOrNull()
                        // Only the first access address in a report is kept as the report address.
                        if (currentAddress == null) {
                            currentAddress = address
                        }
                        val group =
                            PendingRaceGroup(
                                role = when {
                                    // The role is chosen from the lowercased operation. "Previous
                                    // Atomic write" gives previous_write, and "Atomic read" gives
                                    // read.
                                    isPrevious && operation.contains("write") -> "previous_write"
                                    isPrevious -> "previous_read"
                                    operation.contains("write") -> "write"
                                    else -> "read"
                                },
                                title =
                                    buildString {
                                        if (isPrevious) append("Previous ")
                                        append(accessMatch.groupValues[2])
                                        append(" by ")
                                        append(
                                            if (goroutineId != null) "goroutine $goroutineId"
                                            else accessMatch.groupValues[4],
                                        )
                                    },
                                goroutineId = goroutineId,
                                address = address,
                            )
                        pendingGroups += group
                        currentGroup = group
                    } else {
                        val goroutineHeader = goroutineHeaderRegex.matchEntire(trimmedLine)
                        if (goroutineHeader != null) {
                            flushFrame()
                            val goroutineId = goroutineHeader.groupValues[1].toIntOrNull()
                            val creator = goroutineHeader.groupValues[2]
                            val group =
                                PendingRaceGroup(
                                    role = "created",
                                    title = "Goroutine ${goroutineHeader.groupValues[1]} ($creator) created at",
                                    goroutineId = goroutineId,
                                    address = null,
                                )
                            pendingGroups += group
                            currentGroup = group
                        } else {
                            // Lines that arrive before any group is open in the report are
                            // dropped.
                            val currentGroup = currentGroup ?: continue
                            // The raw line is used because a trimmed line has no leading
                            // whitespace and would never match.
                            val frameMatch = frameLineRegex.matchEntire(rawLine)
                            // A file line counts only when a function is pending. Otherwise, like
                            // any unmatched line, it becomes the new pending function.
                            if (frameMatch != null && pendingFunction != null) {
                                currentGroup.frames +=
                                    GoStackFrame(
                                        function = pendingFunction!!,
                                        file = frameMatch.groupValues[1].trim(),
                                        line = frameMatch.groupValues[2].toIntOrNull(),
                                        pc = frameMatch.groupValues[3].takeIf { it.isNotEmpty() },
                                        system =
                                            isRuntimeFrame(
                                                pendingFunction!!,
                                                frameMatch.groupValues[1].trim(),
                                            ),
                                    )
                                pendingFunction = null
                            } else {
                                flushFrame()
                                pendingFunction = trimmedLine
                            }
                        }
                    }
                }
            }
        }

        // Closes a final race that has no separator after it.
        flushRaceReport()
        return reports
    }

    /**
     * Joins the first two non-created group titles. For example, "Write by goroutine 7 ↔ Previous
     * Read by main goroutine at 0xc000" falls back to an address-only or generic title when there
     * are no access groups.
     */
    private fun buildRaceTitle(groups: List<GoRaceGroup>, address: String?): String {
        val accessSummary =
            groups
                .filter { it.role != "created" }
                .take(2)
                .joinToString(separator = " ↔ ") { it.title }
        return when {
            accessSummary.isNotBlank() && address != null -> "$accessSummary at $address"
            accessSummary.isNotBlank() -> accessSummary
            address != null -> "Data race at $address"
            else -> "Data race detected"
        }
    }

    /**
     * A frame counts as runtime code when its function has a runtime, testing or internal prefix,
     * or when its file path matches a Go toolchain source location.
     */
    private fun isRuntimeFrame(function: String, file: String?): Boolean =
        function.startsWith("runtime.") ||
            function.startsWith("testing.") ||
            function.startsWith("internal/") ||
            file?.contains(goRuntimePathRegex) == true

    private data class PendingRaceGroup(
        val role: String,
        val title: String,
        val goroutineId: Int?,
        val address: String?,
        val frames: MutableList<GoStackFrame> = mutableListOf(),
    ) {
        /**
         * Copies frames with toList and always sets creatorAction to null.
         */
        fun toRaceGroup(): GoRaceGroup =
            GoRaceGroup(
                role = role,
                title = title,
                goroutineId = goroutineId,
                address = address,
                creatorAction = null,
                frames = frames.toList(),
            )
    }
}
