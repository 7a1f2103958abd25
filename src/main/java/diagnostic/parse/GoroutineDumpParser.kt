/*
 * Turns Go goroutine dump text into per-goroutine entries, then into ranked clusters with leak
 * indicators. parseEntries reads the text line by line and builds one entry at a time. A header
 * line opens an entry. A function line is held as pending until the indented location line under
 * it completes the frame. A "created by" line sends its frame to createdBy instead of the stack. A
 * blank line or a new header closes the entry. buildSnapshot groups the parsed entries, normalizes
 * their states through classifyState, flags suspect clusters and sorts them, keeping no state
 * between calls.
 */
package diagnostic.parse

import com.altatix.diagnostic.go.GoGoroutineCluster
import com.altatix.diagnostic.go.GoGoroutineEntry
import com.altatix.diagnostic.go.GoGoroutineSnapshot
import com.altatix.diagnostic.go.GoStackFrame

/**
 * Parses Go goroutine dump text into typed [GoGoroutineEntry] and [GoGoroutineCluster] values.
 *
 * ## Input format
 *
 * ```
 * goroutine 1 [running]:
 * main.worker(0xc0000100f0)
 *     /app/worker.go:42 +0x1f
 * created by main.main in goroutine 1
 *     /app/main.go:20 +0xc5
 * ```
 */
object GoroutineDumpParser {

    /**
     * Matched against the trimmed line; group 2 is the whole bracket text, such as "chan receive,
     * 5 minutes, locked to thread".
     */
    private val goroutineHeaderPattern = Regex("""^goroutine\s+(\d+)\s+\[([^\]]+)\]:\s*$""")
    /**
     * Only a bracket part that is exactly "N minute" or "N minutes" counts; a part with any other
     * wording leaves the wait at 0.
     */
    private val waitMinutesPattern = Regex("""^(\d+)\s+minutes?$""")
    /**
     * The lazy group drops the optional suffix, so "created by main.main in goroutine 1" captures
     * "main.main".
     */
    private val createdByPattern = Regex("""^created by\s+(.+?)(?:\s+in goroutine\s+\d+)?\s*$""")
    private val frameLocationPattern = Regex("""^\s+(.+?):(\d+)(?:\s+\+(0x[0-9a-fA-F]+))?\s*$""")

    private val systemPathPattern = Regex(
        """(/libexec/src/|/usr/local/go/src/|/usr/lib/go/src/|^runtime/|^testing/|^sync/|^internal/)""",
    )

    /**
     * Classified states counted as blocked, and the only ones that can mark a cluster as a suspect
     * leak.
     */
    private val blockingStates = setOf("channel", "lock", "select")

    /**
     * Parses raw goroutine dump text into individual [GoGoroutineEntry] records.
     *
     * @param text the full goroutine dump text.
     * @return parsed entries in the order they appear in the dump.
     */
    fun parseEntries(text: String): List<GoGoroutineEntry> {
        val entries = mutableListOf<GoGoroutineEntry>()
        // The current* variables accumulate the entry being built until flushEntry emits and
        // resets them.
        var currentId: Int? = null
        var currentState = ""
        var currentWaitMinutes = 0
        var currentLockedToThread = false
        val currentFrames = mutableListOf<GoStackFrame>()
        var currentCreatedBy: GoStackFrame? = null

        // A function line waits here for its location line; inCreatedBy records that it came from
        // a "created by" line.
        var pendingFunction: String? = null
        var inCreatedBy = false

        // Emits a pending function with no file, line or pc when no location line followed it.
        fun flushPendingFrame() {
            val fn = pendingFunction ?: return
            val frame = GoStackFrame(
                function = fn,
                file = null,
                line = null,
                pc = null,
                system = isSystemFrame(fn, null),
            )
            if (inCreatedBy) {
                currentCreatedBy = frame
            } else {
                currentFrames += frame
            }
            pendingFunction = null
            inCreatedBy = false
        }

        fun flushEntry() {
            flushPendingFrame()
            // Text seen before any valid header never adds frames, so there is nothing to reset.
            val id = currentId ?: return
            entries += GoGoroutineEntry(
                id = id,
                state = currentState,
                waitMinutes = currentWaitMinutes,
                lockedToThread = currentLockedToThread,
                frames = currentFrames.toList(),
                createdBy = currentCreatedBy,
            )
            currentId = null
            currentState = ""
            currentWaitMinutes = 0
            currentLockedToThread = false
            currentFrames.clear()
            currentCreatedBy = null
        }

        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()

            // A blank line closes the entry; non-header lines after it are ignored until the next
            // header because currentId is null.
            if (line.isEmpty()) {
                flushEntry()
                continue
            }

            val headerMatch = goroutineHeaderPattern.matchEntire(line)
            if (headerMatch != null) {
                flushEntry()
                // An id that does not fit in Int becomes null, so that goroutine's body is skipped
                // and no entry is emitted.
                currentId = headerMatch.groupValues[1].toIntOrNull()
                // "chan receive, 5 minutes" gives state "chan receive" and wait 5, so differing
                // waits never change the state string.
                val stateParts = headerMatch.groupValues[2].split(",").map { it.trim() }
                currentState = stateParts.firstOrNull() ?: ""
                currentWaitMinutes = stateParts
                    .drop(1)
                    .firstNotNullOfOrNull { waitMinutesPattern.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() }
                    ?: 0
                currentLockedToThread = stateParts.contains("locked to thread")
                continue
            }

            // Lines outside an entry are dropped.
            if (currentId != null) {
                val createdByMatch = createdByPattern.matchEntire(line)
                if (createdByMatch != null) {
                    flushPendingFrame()
                    pendingFunction = createdByMatch.groupValues[1].trim()
                    inCreatedBy = true
                    continue
                }

                val locationMatch = frameLocationPattern.matchEntire(rawLine)
                val fn = pendingFunction
                if (locationMatch != null && fn != null) {
                    val file = locationMatch.groupValues[1].trim()
                    val lineNo = locationMatch.groupValues[2].toIntOrNull()
                    val pc = locationMatch.groupValues[3].takeIf { it.isNotEmpty() }
                    val frame = GoStackFrame(
                        function = fn,
                        file = file,
                        line = lineNo,
                        pc = pc,
                        system = isSystemFrame(fn, file),
                    )
                    if (inCreatedBy) {
                        currentCreatedBy = frame
                    } else {
                        currentFrames += frame
                    }
                    pendingFunction = null
                    inCreatedBy = false
                    continue
                }

                // Any other line starts a new function; a previous pending function is flushed
                // without a location.
                flushPendingFrame()
                pendingFunction = line
                inCreatedBy = false
            }
        }

        flushEntry()
        return entries
    }

    /**
     * Builds a full [GoGoroutineSnapshot] from raw dump text.
     * Groups goroutines by their root signature, classifies state, and detects suspect leaks.
     *
     * @param text the full goroutine dump text.
     * @return a structured snapshot with clusters, blocking counts, and leak indicators.
     */
    fun buildSnapshot(text: String): GoGoroutineSnapshot {
        val entries = parseEntries(text)
        if (entries.isEmpty()) return GoGoroutineSnapshot(0, 0, 0, emptyList())

        // The linked map keeps first-seen order. Keys look like "chan receive|main.worker|42", so
        // goroutines merge only when state, root function and root line all match.
        val groups = linkedMapOf<String, MutableList<GoGoroutineEntry>>()
        for (entry in entries) {
            val root = entry.frames.firstOrNull { !it.system } ?: entry.frames.firstOrNull()
            val signature = root?.function?.let { stripArguments(it) } ?: "unknown"
            val line = root?.line ?: 0
            val key = "${entry.state}|$signature|$line"
            groups.getOrPut(key) { mutableListOf() }.add(entry)
        }

        // After mapping, clusters are sorted with suspect ones first, then by longer wait, then by
        // larger count, then alphabetically by signature.
        val clusters = groups.values.map { group ->
            val first = group.first()
            // Every member shares the key's state, so the first entry speaks for the group.
            val classified = classifyState(first.state)
            // Safe on a non-empty group: every group gets an entry when it is created.
            val maxWait = group.maxOf { it.waitMinutes }
            val suspect = isSuspectLeak(classified, maxWait, group.size)
            val root = first.frames.firstOrNull { !it.system } ?: first.frames.firstOrNull()
            GoGoroutineCluster(
                signature = root?.function?.let { stripArguments(it) } ?: first.state,
                state = first.state,
                classifiedState = classified,
                count = group.size,
                maxWaitMinutes = maxWait,
                suspectLeak = suspect,
                exampleGoroutineIds = group.map { it.id },
                exampleFrames = first.frames,
                createdBy = first.createdBy,
            )
        }.sortedWith(compareByDescending<GoGoroutineCluster> { it.suspectLeak }
            .thenByDescending { it.maxWaitMinutes }
            .thenByDescending { it.count }
            .thenBy { it.signature })

        // Counted per goroutine across all entries, whether or not their cluster is suspect.
        val totalBlocking = entries.count { classifyState(it.state) in blockingStates }
        val totalSuspect = clusters.filter { it.suspectLeak }.sumOf { it.count }

        return GoGoroutineSnapshot(
            totalGoroutines = entries.size,
            blockedGoroutines = totalBlocking,
            suspectLeaks = totalSuspect,
            clusters = clusters,
        )
    }

    /**
     * Classifies a raw goroutine dump state string into a normalized category.
     */
    fun classifyState(raw: String): String {
        // Checks run in order and the first match wins, so "sync.Cond.Wait" is "lock" and "select
        // (no cases)" is "select".
        val normalized = raw.lowercase()
        return when {
            "chan receive" in normalized || "chan send" in normalized -> "channel"
            "semacquire" in normalized || "mutex" in normalized || "rwmutex" in normalized || "cond" in normalized -> "lock"
            "select" in normalized -> "select"
            "io wait" in normalized -> "io"
            "sleep" in normalized -> "sleep"
            "syscall" in normalized -> "syscall"
            "running" in normalized || "runnable" in normalized -> "running"
            else -> "other"
        }
    }

    private fun isSuspectLeak(classifiedState: String, maxWaitMinutes: Int, count: Int): Boolean {
        // One channel goroutine waiting 1 minute is suspect. A "select" cluster needs a wait,
        // while 10 "lock" goroutines with no wait are suspect by count alone.
        if (classifiedState in blockingStates && maxWaitMinutes >= 1) return true
        if (classifiedState in setOf("channel", "lock") && count >= 10) return true
        return false
    }

    private fun stripArguments(frame: String): String {
        // "main.worker(0xc0000100f0)" becomes "main.worker". Requiring last > 0 keeps a name that
        // starts with "(" from becoming empty.
        if (!frame.endsWith(")")) return frame
        val last = frame.lastIndexOf('(')
        return if (last > 0) frame.substring(0, last) else frame
    }

    private fun isSystemFrame(function: String, file: String?): Boolean {
        // The function prefix decides first. A frame with no file, as from flushPendingFrame, can
        // only be system by its prefix.
        if (function.startsWith("runtime.") || function.startsWith("sync.") || function.startsWith("internal/")) {
            return true
        }
        return file != null && systemPathPattern.containsMatchIn(file)
    }
}
