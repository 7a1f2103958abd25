/*
 * Turns sanitizer log text into a list of SanitizerReport values, one per error, by scanning the
 * log line by line. parseLog keeps the report being built in local variables. A UBSan runtime
 * error, an ASan/LSan/MSan or TSan header, or a SUMMARY line first hands the pending report to
 * flushReport and then resets that state. Lines after a header open StackSection builders, and
 * each frame line is added to the most recent section. Each section becomes a SanitizerStackGroup
 * when its report is flushed, while a UBSan line becomes a finished one-frame report at once.
 */
package diagnostic.parse

import com.altatix.diagnostic.sanitizer.SanitizerFrame
import com.altatix.diagnostic.sanitizer.SanitizerReport
import com.altatix.diagnostic.sanitizer.SanitizerStackGroup

/**
 * Holds only Regex values, so calls to parseLog share no mutable state; every bit of parse state
 * is local to one call.
 */
object SanitizerLogParser {
    /**
     * Uses find, so a prefix before ERROR/WARNING is allowed. For "==1==ERROR: AddressSanitizer:
     * heap-use-after-free on address 0x6020" the groups are the sanitizer name,
     * "heap-use-after-free" (the first token with no spaces) and "0x6020". Group 3 is empty when
     * no address follows.
     */
    private val sanitizerErrorPattern =
        Regex("""(?:ERROR|WARNING):\s+(AddressSanitizer|LeakSanitizer|MemorySanitizer):\s+([^\s]+)(?:\s+on\s+address\s+(0x[0-9a-fA-F]+))?""")

    /**
     * The lazy group stops at the pid suffix, so "WARNING: ThreadSanitizer: data race (pid=42)"
     * yields "data race".
     */
    private val threadSanitizerWarningPattern =
        Regex("""WARNING:\s+ThreadSanitizer:\s+(.+?)\s+\(pid=\d+\)""")

    /**
     * Applied with matchEntire to the trimmed line. For "a.cpp:10:5: runtime error: division by
     * zero" the groups are the file, 10, 5 and the message text.
     */
    private val ubsanRuntimeErrorPattern =
        Regex("""^(\S.*?):(\d+):(\d+):\s+runtime error:\s+(.+)$""")

    private val heapAccessPattern = Regex(
        pattern = """^(READ|WRITE)\s+of\s+size\s+(\d+)\s+at\s+(0x[0-9a-fA-F]+)\s+thread\s+(T\d+)"""
    )

    private val freedByThreadPattern = Regex("""^freed by thread\s+(T\d+)\s+here:""")

    private val allocatedByThreadPattern =
        Regex("""^previously allocated by thread\s+(T\d+)\s+here:""")

    /**
     * Case-insensitive, so "previous write" and "Atomic Read" also match. Group 4 holds any
     * parenthesised text after the thread, which is later searched for a mutex list.
     */
    private val threadAccessPattern = Regex(
        pattern = """^((?:Previous\s+)?(?:Read|Write|Atomic read|Atomic write))\s+of\s+size\s+\d+\s+at\s+(0x[0-9a-fA-F]+)\s+by\s+(main thread|thread\s+T\d+)(?:\s*\(([^)]+)\))?:""",
        option = RegexOption.IGNORE_CASE
    )

    private val threadCreatedPattern =
        Regex("""^Thread\s+(T\d+).+created by\s+(main thread|thread\s+T\d+)""")

    private val leakSummaryPattern =
        Regex("""^(Direct|Indirect)\s+leak\s+of\s+(\d+)\s+byte\(s\)\s+in\s+(\d+)\s+object\(s\)\s+allocated from:""")

    private val sanitizerFramePattern = Regex(
        pattern = """^#(\d+)\s+(0x[0-9a-fA-F]+)\s+in\s+(.+?)\s+(\S+?):(\d+)(?::(\d+))?$"""
    )

    /**
     * Matches frames with no address and no "in". A trailing parenthesised note, such as a module
     * name, is allowed and dropped.
     */
    private val plainFramePattern = Regex(
        pattern = """^#(\d+)\s+(.+?)\s+(\S+?):(\d+)(?::(\d+))?(?:\s+\([^)]*\))?$"""
    )

    /**
     * A frame is treated as a system frame when its path starts with one of the anchored prefixes
     * or contains any of the unanchored fragments anywhere.
     */
    private val systemPathPattern =
        Regex("""(^/usr/|^/Library/|^/Applications/Xcode|libclang_rt|compiler-rt|/include/c\+\+/|__1/|/lib/gcc/)""")

    fun parseLog(input: String): List<SanitizerReport> {
        val reports = mutableListOf<SanitizerReport>()

        var sanitizer: String? = null
        // An empty errorType together with a null sanitizer means no report is open.
        var errorType = ""
        var summary = ""
        var location: String? = null

        val sections = mutableListOf<StackSection>()

        // The section that bare frame lines attach to. It is replaced by every section-opening
        // line.
        var currentSection: StackSection? = null

        for (rawLine in input.lineSequence()) {
            // Trimming lets indented frame and section lines meet the ^-anchored patterns.
            val line = rawLine.trim()

            // Checked first because a UBSan line ends whatever report is open and needs no
            // sanitizer header.
            ubsanRuntimeErrorPattern.matchEntire(line)?.let { match ->
                flushReport(
                    sanitizer = sanitizer,
                    errorType = errorType,
                    summary = summary,
                    location = location,
                    sections = sections,
                    reports = reports
                ).also {
                    // flushReport receives copies of these values, so without this reset the next
                    // flush would emit the same report again. The other three reset blocks follow
                    // the same rule.
                    sanitizer = null
                    errorType = ""
                    summary = ""
                    location = null
                    sections.clear()
                    currentSection = null
                }
                val file = match.groupValues[1]
                val lineNumber = match.groupValues[2]
                val column = match.groupValues[3]
                val message = match.groupValues[4]
                val frame = SanitizerFrame(
                    index = 0,
                    address = null,
                    symbol = "runtime check",
                    location = file,
                    line = lineNumber.toInt(),
                    column = column.toInt(),
                    isSystem = isSystemFrame(file),
                )
                // Added at once, with sanitizer left null. Any following section or frame lines
                // are therefore skipped until the next header.
                reports += SanitizerReport(
                    kind = "ubsan",
                    errorType = classifyUbsan(message),
                    summary = message,
                    location = null,
                    groups = listOf(
                        SanitizerStackGroup(
                            kind = "access",
                            title = "Undefined behavior",
                            frames = listOf(frame),
                        )
                    ),
                )
                continue
            }

            sanitizerErrorPattern.find(line)?.let { match ->
                flushReport(
                    sanitizer = sanitizer,
                    errorType = errorType,
                    summary = summary,
                    location = location,
                    sections = sections,
                    reports = reports
                ).also {
                    sanitizer = null
                    errorType = ""
                    summary = ""
                    location = null
                    sections.clear()
                    currentSection = null
                }
                val sanitizerKind = match.groupValues[1]
                // The regex admits only these three names, so the fallback only covers mappings
                // added here later.
                sanitizer = when (sanitizerKind) {
                    "AddressSanitizer" -> "asan"
                    "LeakSanitizer" -> "lsan"
                    "MemorySanitizer" -> "msan"
                    else -> "asan"
                }
                errorType = match.groupValues[2]
                // An absent address group reads as "", which becomes null.
                location = match.groupValues[3].ifBlank { null }
                // A summary equal to errorType marks it as not yet refined. The SUMMARY and leak
                // branches only overwrite it while that holds.
                summary = errorType
                continue
            }

            threadSanitizerWarningPattern.find(line)?.let { match ->
                flushReport(
                    sanitizer = sanitizer,
                    errorType = errorType,
                    summary = summary,
                    location = location,
                    sections = sections,
                    reports = reports
                ).also {
                    sanitizer = null
                    errorType = ""
                    summary = ""
                    location = null
                    sections.clear()
                    currentSection = null
                }
                sanitizer = "tsan"
                val text = match.groupValues[1].trim()
                // Turns "data race" into "data-race".
                errorType = text.lowercase().replace(' ', '-')
                summary = text
                continue
            }

            if (line.startsWith("SUMMARY: ")) {
                // Keeps a summary that was already refined. For example, after a READ line set
                // "READ of size 4 at 0x10 (T0)", the SUMMARY text is ignored.
                if (sanitizer != null && summary == errorType) {
                    summary = line.removePrefix("SUMMARY: ").trim()
                }
                // Closes the report. When no header was seen, flushReport emits nothing.
                flushReport(
                    sanitizer = sanitizer,
                    errorType = errorType,
                    summary = summary,
                    location = location,
                    sections = sections,
                    reports = reports
                ).also {
                    sanitizer = null
                    errorType = ""
                    summary = ""
                    location = null
                    sections.clear()
                    currentSection = null
                }
                continue
            }

            // Lines that fall outside a report, including frames, are dropped here.
            if (sanitizer == null) continue

            heapAccessPattern.find(line)?.let { match ->
                val direction = match.groupValues[1]
                val size = match.groupValues[2]
                val accessAddress = match.groupValues[3]
                val thread = match.groupValues[4]
                // The first address seen wins, so an address taken from the header is never
                // overwritten.
                if (location == null) location = accessAddress

                // Overwrites the summary unconditionally, unlike the leak and SUMMARY branches.
                summary = "$direction of size $size at $accessAddress ($thread)"

                currentSection = StackSection(
                    kind = "access",
                    title = "Accessed ($direction $size bytes)",
                    thread = thread,
                ).also(sections::add)
                continue
            }

            freedByThreadPattern.find(line)?.let { match ->
                currentSection = StackSection(
                    kind = "freed",
                    title = "Freed",
                    thread = match.groupValues[1],
                ).also(sections::add)
                continue
            }

            allocatedByThreadPattern.find(line)?.let { match ->
                currentSection = StackSection(
                    kind = "allocated",
                    title = "Allocated",
                    thread = match.groupValues[1],
                ).also(sections::add)
                continue
            }

            leakSummaryPattern.find(line)?.let { match ->
                val leakTitle =
                    "${match.groupValues[1]} leak (${match.groupValues[2]} bytes in ${match.groupValues[3]} obj)"
                // Only the first leak sets the summary. Later leaks still open sections of their
                // own.
                if (summary == errorType) {
                    summary = leakTitle
                }
                currentSection = StackSection(
                    kind = "leak",
                    title = leakTitle,
                ).also(sections::add)
                continue
            }

            threadAccessPattern.find(line)?.let { match ->
                val descriptor = match.groupValues[1].lowercase()
                val accessAddress = match.groupValues[2]
                val thread = match.groupValues[3]
                // This is "" when the group is absent. The mutex search then finds nothing and the
                // list is empty. "(mutexes: write M1, read M2)" gives ["write M1", "read M2"].
                val heldMutexes = match.groupValues[4]
                if (location == null) location = accessAddress
                currentSection = StackSection(
                    kind = if ("write" in descriptor) "thread-write" else "thread-read",
                    title = "${match.groupValues[1]} ($thread)",
                    thread = thread,
                    mutexes = Regex("""mutexes:\s*\{?([^}]+)\}?""")
                        .find(heldMutexes)
                        ?.groupValues
                        ?.get(1)
                        ?.split(',')
                        ?.map(String::trim)
                        ?.filter(String::isNotEmpty)
                        .orEmpty(),
                ).also(sections::add)
                continue
            }

            threadCreatedPattern.find(line)?.let { match ->
                currentSection = StackSection(
                    kind = "created",
                    title = "Thread ${match.groupValues[1]} created",
                    thread = match.groupValues[2],
                ).also(sections::add)
                continue
            }

            // Frames that arrive before any section line go into an implicit "Crash stack"
            // section. This section also becomes current, so later frames join it.
            parseFrame(line)?.let { frame ->
                val section = currentSection ?: StackSection(
                    kind = "access",
                    title = "Crash stack",
                ).also {
                    currentSection = it
                    sections += it
                }
                section.frames.add(frame)
            }
        }

        // Emits a report still open when the input ends without a SUMMARY line.
        flushReport(
            sanitizer = sanitizer,
            errorType = errorType,
            summary = summary,
            location = location,
            sections = sections,
            reports = reports
        )
        return reports
    }

    private fun parseFrame(line: String): SanitizerFrame? {
        // The address form is tried first. The plain pattern would also accept such a line, but it
        // would fold "0x… in" into the symbol.
        sanitizerFramePattern.matchEntire(line)?.let { match ->
            val location = match.groupValues[4]
            return SanitizerFrame(
                index = match.groupValues[1].toInt(),
                address = match.groupValues[2],
                symbol = match.groupValues[3].trim(),
                location = location,
                line = match.groupValues[5].toInt(),
                column = match.groupValues[6].toIntOrNull(),
                isSystem = isSystemFrame(location),
            )
        }

        plainFramePattern.matchEntire(line)?.let { match ->
            val location = match.groupValues[3]
            return SanitizerFrame(
                index = match.groupValues[1].toInt(),
                address = null,
                symbol = match.groupValues[2].trim(),
                location = location,
                line = match.groupValues[4].toInt(),
                column = match.groupValues[5].toIntOrNull(),
                isSystem = isSystemFrame(location),
            )
        }

        // Null tells parseLog the line is not a frame, and the line is then ignored.
        return null
    }

    private fun isSystemFrame(location: String): Boolean =
        systemPathPattern.containsMatchIn(location)

    /**
     * Checked in order, so the first phrase found decides. A message with none of them falls back
     * to "undefined-behavior".
     */
    private fun classifyUbsan(message: String): String = when {
        "signed integer overflow" in message -> "signed-integer-overflow"
        "null pointer" in message -> "null-pointer-dereference"
        "out of bounds" in message -> "index-out-of-bounds"
        "division by zero" in message -> "division-by-zero"
        else -> "undefined-behavior"
    }

    private fun flushReport(
        sanitizer: String?,
        errorType: String,
        summary: String,
        location: String?,
        sections: MutableList<StackSection>,
        reports: MutableList<SanitizerReport>,
    ) {
        // A null sanitizer means no report is open, which lets every caller flush without checking
        // first.
        val activeSanitizer = sanitizer ?: return
        reports += SanitizerReport(
            kind = activeSanitizer,
            errorType = errorType,
            summary = summary.ifBlank { errorType },
            location = location,
            groups = sections.map(StackSection::toStackGroup),
        )
    }

    /**
     * Mutable builder: frames are appended while it is the current section.
     */
    private class StackSection(
        val kind: String,
        val title: String,
        val thread: String? = null,
        val mutexes: List<String> = emptyList(),
    ) {
        val frames = mutableListOf<SanitizerFrame>()
        fun toStackGroup() = SanitizerStackGroup(
            kind = kind,
            title = title,
            thread = thread,
            mutexes = mutexes,
            frames = frames.toList(),
        )
    }
}
