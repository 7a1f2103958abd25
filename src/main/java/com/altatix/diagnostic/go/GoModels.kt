package com.altatix.diagnostic.go

/** One benchmark of a `go test -bench` output, averaged over its [runs]. */
data class GoBenchmarkSample(
    val name: String,
    val runs: Int,
    val nsPerOp: Double,
    val bytesPerOp: Double?,
    val allocsPerOp: Double?,
)

/** One benchmark compared between two outputs; [verdict] is "faster", "slower" or "same". */
data class GoBenchmarkDelta(
    val name: String,
    val beforeNsPerOp: Double,
    val afterNsPerOp: Double,
    val nsDeltaPercent: Double,
    val beforeBytesPerOp: Double?,
    val afterBytesPerOp: Double?,
    val bytesDeltaPercent: Double?,
    val beforeAllocsPerOp: Double?,
    val afterAllocsPerOp: Double?,
    val allocsDeltaPercent: Double?,
    val verdict: String,
)

/** One `gctrace` line. */
data class GoGcEvent(
    val gcNumber: Int,
    val offset: Double,
    val cpuPercent: Int,
    val stopTheWorldMs: Double,
    val concurrentMs: Double,
    val concurrentEndMs: Double,
    val totalStwMs: Double,
    val heapBeforeMb: Int,
    val heapAfterMb: Int,
    val liveHeapMb: Int,
    val gcTarget: Int,
)

/** One `schedtrace` line. */
data class GoSchedTick(
    val atMs: Long,
    val gomaxprocs: Int,
    val idleProcs: Int,
    val threads: Int,
    val spinningThreads: Int,
    val idleThreads: Int,
    val runQueue: Int,
)

/** GC events and scheduler ticks of a trace, with their totals and peaks. */
data class GoTraceReport(
    val gcEvents: List<GoGcEvent>,
    val schedTicks: List<GoSchedTick>,
    val totalStwMs: Double,
    val maxStwMs: Double,
    val heapPeakMb: Int,
    val runQueuePeak: Int,
)

/** One frame of a Go stack; [system] marks runtime and standard-library frames. */
data class GoStackFrame(
    val function: String,
    val file: String?,
    val line: Int?,
    val pc: String?,
    val system: Boolean,
)

/** One goroutine of a dump. */
data class GoGoroutineEntry(
    val id: Int,
    val state: String,
    val waitMinutes: Int,
    val lockedToThread: Boolean,
    val frames: List<GoStackFrame>,
    val createdBy: GoStackFrame?,
)

/** Goroutines that share a state and a root frame. */
data class GoGoroutineCluster(
    val signature: String,
    val state: String,
    val classifiedState: String,
    val count: Int,
    val maxWaitMinutes: Int,
    val suspectLeak: Boolean,
    val exampleGoroutineIds: List<Int>,
    val exampleFrames: List<GoStackFrame>,
    val createdBy: GoStackFrame?,
)

/** A whole goroutine dump, its clusters ordered suspect leaks first. */
data class GoGoroutineSnapshot(
    val totalGoroutines: Int,
    val blockedGoroutines: Int,
    val suspectLeaks: Int,
    val clusters: List<GoGoroutineCluster>,
)

/** One access or goroutine-creation stack of a race report. */
data class GoRaceGroup(
    val role: String,
    val title: String,
    val goroutineId: Int?,
    val address: String?,
    val creatorAction: String?,
    val frames: List<GoStackFrame>,
)

/** One `WARNING: DATA RACE` section. */
data class GoRaceReport(
    val title: String,
    val address: String?,
    val groups: List<GoRaceGroup>,
)
