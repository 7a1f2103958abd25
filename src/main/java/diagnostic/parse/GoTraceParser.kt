/*
 * Turns Go runtime trace output into a GoTraceReport by scanning the text one trimmed, non-empty
 * line at a time. Each line is tried first as a GC line and then as a scheduler line. A GC match
 * adds a GoGcEvent and skips the scheduler check. Once every line is read, the collected lists are
 * folded into totals and peaks for the report.
 */
package diagnostic.parse

import com.altatix.diagnostic.go.GoGcEvent
import com.altatix.diagnostic.go.GoSchedTick
import com.altatix.diagnostic.go.GoTraceReport

/**
 * Parses Go runtime trace lines (`GODEBUG=gctrace=1` GC lines and `SCHED` scheduler lines).
 * Extracts GC pause timings, heap snapshots, and scheduler tick state into a structured
 * [GoTraceReport].
 */
object GoTraceParser {
    private val gcLineRegex =
        Regex(
            "gc\\s+(\\d+)\\s+@([\\d.]+)s\\s+(\\d+)%:\\s+([\\d.]+)\\+([\\d.]+)\\+([\\d.]+)\\s+ms clock,.*?(\\d+)->(\\d+)->(\\d+)\\s+MB,\\s+(\\d+)\\s+MB goal",
        )

    /**
     * needspinning is matched but not captured, so this form numbers its groups 1 to 7 just like
     * the short form, and the same indices work for both.
     */
    private val schedLineRegex =
        Regex(
            "SCHED\\s+(\\d+)ms:\\s+gomaxprocs=(\\d+)\\s+idleprocs=(\\d+)\\s+threads=(\\d+)\\s+spinningthreads=(\\d+)\\s+needspinning=\\d+\\s+idlethreads=(\\d+)\\s+runqueue=(\\d+)",
        )

    /** Scheduler line form without the needspinning field. */
    private val schedShortLineRegex =
        Regex(
            "SCHED\\s+(\\d+)ms:\\s+gomaxprocs=(\\d+)\\s+idleprocs=(\\d+)\\s+threads=(\\d+)\\s+spinningthreads=(\\d+)\\s+idlethreads=(\\d+)\\s+runqueue=(\\d+)",
        )

    fun parse(text: String): GoTraceReport {
        val gcEvents = mutableListOf<GoGcEvent>()
        val schedTicks = mutableListOf<GoSchedTick>()

        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue

            // find rather than matchEntire, so text before or after the GC record on the line is
            // allowed.
            val gcMatch = gcLineRegex.find(line)
            if (gcMatch != null) {
                val v = gcMatch.groupValues
                // A value like "1..2" still fits `[\d.]+` but fails to parse, so it becomes 0.0.
                val stopTheWorldMs = v[4].toDoubleOrNull() ?: 0.0
                val concurrentMs = v[5].toDoubleOrNull() ?: 0.0
                val concurrentEndMs = v[6].toDoubleOrNull() ?: 0.0
                // totalStwMs adds only the first and third phases, so the middle concurrent phase
                // is left out. With 0.01+1.2+0.03 it is 0.04.
                gcEvents +=
                    GoGcEvent(
                        gcNumber = v[1].toIntOrNull() ?: 0,
                        offset = v[2].toDoubleOrNull() ?: 0.0,
                        cpuPercent = v[3].toIntOrNull() ?: 0,
                        stopTheWorldMs = stopTheWorldMs,
                        concurrentMs = concurrentMs,
                        concurrentEndMs = concurrentEndMs,
                        totalStwMs = stopTheWorldMs + concurrentEndMs,
                        heapBeforeMb = v[7].toIntOrNull() ?: 0,
                        heapAfterMb = v[8].toIntOrNull() ?: 0,
                        liveHeapMb = v[9].toIntOrNull() ?: 0,
                        gcTarget = v[10].toIntOrNull() ?: 0,
                    )
                // Stops a GC line from also being tried as a scheduler line.
                continue
            }

            // The short form requires idlethreads right after spinningthreads, so it cannot match
            // a line that has needspinning. At most one of the two forms can match a given line.
            val schedMatch = schedLineRegex.find(line) ?: schedShortLineRegex.find(line)
            if (schedMatch != null) {
                val v = schedMatch.groupValues
                schedTicks +=
                    GoSchedTick(
                        atMs = v[1].toLongOrNull() ?: 0L,
                        gomaxprocs = v[2].toIntOrNull() ?: 0,
                        idleProcs = v[3].toIntOrNull() ?: 0,
                        threads = v[4].toIntOrNull() ?: 0,
                        spinningThreads = v[5].toIntOrNull() ?: 0,
                        idleThreads = v[6].toIntOrNull() ?: 0,
                        runQueue = v[7].toIntOrNull() ?: 0,
                    )
            }
        }

        // With no GC events, the sum is 0.0 and the maxOfOrNull fallbacks below give 0.0 and 0.
        val totalStwMs = gcEvents.sumOf { it.totalStwMs }
        val maxStwMs = gcEvents.maxOfOrNull { it.totalStwMs } ?: 0.0
        // The peak uses the larger of the before and after heap values of each event. The live
        // heap value is never considered.
        val heapPeak = gcEvents.maxOfOrNull { maxOf(it.heapBeforeMb, it.heapAfterMb) } ?: 0
        val runQueuePeak = schedTicks.maxOfOrNull { it.runQueue } ?: 0

        return GoTraceReport(
            gcEvents = gcEvents,
            schedTicks = schedTicks,
            totalStwMs = totalStwMs,
            maxStwMs = maxStwMs,
            heapPeakMb = heapPeak,
            runQueuePeak = runQueuePeak,
        )
    }
}
