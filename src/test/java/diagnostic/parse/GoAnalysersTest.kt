/*
 * Feeds literal runtime output to three Go parsers and checks the fields they extract.
 * GoTraceParser reads gctrace and schedtrace lines, GoroutineDumpParser turns a goroutine dump
 * into clusters with counts, and RaceReportParser splits race-detector sections into access and
 * creation groups.
 */
package diagnostic.parse

import kotlin.test.Test
import kotlin.test.assertEquals

class GoAnalysersTest {
    @Test
    fun `trace lines give events, ticks, totals and peaks`() {
        // The program's own `hello` line matches neither form and must be skipped. The two SCHED
        // lines differ in their fields (the second lacks needspinning and the bracketed queues),
        // yet both parse.
        val report = GoTraceParser.parse(
            """
            gc 1 @0.019s 2%: 0.018+1.2+0.021 ms clock, 0.14+0.30/1.0/0+0.17 ms cpu, 4->5->1 MB, 4 MB goal, 0 MB stacks, 8 P
            SCHED 0ms: gomaxprocs=8 idleprocs=6 threads=5 spinningthreads=1 needspinning=0 idlethreads=0 runqueue=2 [0 0]
            hello from the program
            gc 2 @0.050s 3%: 0.5+2.0+0.1 ms clock, 1.0+0.5/1.0/0+0.2 ms cpu, 6->3->2 MB, 8 MB goal, 8 P
            SCHED 1000ms: gomaxprocs=8 idleprocs=8 threads=9 spinningthreads=0 idlethreads=4 runqueue=5
            """.trimIndent(),
        )
        val gc = report.gcEvents.first()
        // The offset 0.019s times 1000 gives 19. `4->5->1 MB` maps in order to heap before, heap
        // after and live heap, and `4 MB goal` gives the target.
        assertEquals(listOf(1, 19, 2, 4, 5, 1, 4), listOf(gc.gcNumber, (gc.offset * 1000).toInt(), gc.cpuPercent, gc.heapBeforeMb, gc.heapAfterMb, gc.liveHeapMb, gc.gcTarget))
        // 0.039 is 0.018 + 0.021, the first and third clock phases; the concurrent 1.2 ms is not
        // counted as stop-the-world.
        assertEquals(0.039, gc.totalStwMs, 1e-9)
        assertEquals(listOf(0L to 2, 1000L to 5), report.schedTicks.map { it.atMs to it.runQueue })
        assertEquals(4, report.schedTicks[1].idleThreads)
        // The total adds gc 2's 0.5 + 0.1 = 0.6 to gc 1's 0.039, giving 0.639. The maximum is gc
        // 2's 0.6.
        assertEquals(0.639, report.totalStwMs, 1e-9)
        assertEquals(0.6, report.maxStwMs, 1e-9)
        // The heap peak of 6 is the larger heap-before value (4 and 6), not the 8 MB goal. The
        // run-queue peak of 5 comes from the second tick.
        assertEquals(6 to 5, report.heapPeakMb to report.runQueuePeak)
    }

    @Test
    fun `a goroutine dump becomes clusters with blocked and suspect counts`() {
        val snapshot = GoroutineDumpParser.buildSnapshot(
            """
            goroutine 1 [running]:
            main.main()
            	/app/main.go:10 +0x1d

            goroutine 5 [chan receive, 5 minutes]:
            runtime.gopark(0x1)
            	/usr/local/go/src/runtime/proc.go:398 +0xce
            main.worker(0xc0000100f0)
            	/app/worker.go:42 +0x1f
            created by main.main in goroutine 1
            	/app/main.go:20 +0xc5

            goroutine 6 [chan receive, 2 minutes]:
            main.worker(0xc0000100f8)
            	/app/worker.go:42 +0x1f
            """.trimIndent(),
        )
        // Of three goroutines, the two in `chan receive` count as blocked, and the running one
        // does not. suspectLeaks is 2, matching the two goroutines that fall under main.worker.
        assertEquals(listOf(3, 2, 2), listOf(snapshot.totalGoroutines, snapshot.blockedGoroutines, snapshot.suspectLeaks))
        val leak = snapshot.clusters.first()
        // Goroutine 5's top frame is runtime.gopark, yet the signature is main.worker, so the
        // runtime frame is passed over when naming the cluster. Goroutines 5 and 6 cluster
        // together despite different arguments and waits. maxWaitMinutes takes the larger wait, 5,
        // and `chan receive` classifies as "channel".
        assertEquals(listOf("main.worker", "channel", 5, true, listOf(5, 6)), listOf(leak.signature, leak.classifiedState, leak.maxWaitMinutes, leak.suspectLeak, leak.exampleGoroutineIds))
        // The example frames keep the runtime frame, marked system by its Go root path, ahead of
        // the app frame.
        assertEquals(listOf(true to "/usr/local/go/src/runtime/proc.go", false to "/app/worker.go"), leak.exampleFrames.map { it.system to it.file })
        // The `created by` line loses its trailing `in goroutine 1`, and the tab-indented line
        // after it supplies file, line and the pc without its `+`.
        assertEquals(listOf("main.main", "/app/main.go", 20, "0xc5"), leak.createdBy!!.let { listOf(it.function, it.file, it.line, it.pc) })
        // The running goroutine forms its own cluster, ordered after the suspect one.
        assertEquals(listOf("main.main" to "running"), snapshot.clusters.drop(1).map { it.signature to it.classifiedState })
    }

    @Test
    fun `suspect-leak rules, cluster order and state classes`() {
        // Builds `count` goroutines that share one state and one function, each with a single
        // identical frame (the line number is `count`), so each call yields exactly one cluster.
        fun dump(state: String, function: String, count: Int) = (1..count).joinToString("\n\n") {
            "goroutine $it [$state]:\n$function()\n\t/app/x.go:$count +0x1"
        }
        val clusters = GoroutineDumpParser.buildSnapshot(
            listOf(dump("select", "main.idle", 9), dump("semacquire", "main.lock", 10), dump("select, 1 minutes", "main.sel", 1), dump("chan send", "main.few", 9))
                .joinToString("\n\n"),
        ).clusters
        // One goroutine in `select` that has waited 1 minute is suspect, and so are ten in
        // `semacquire` with no wait. Nine in `chan send` or plain `select` are not. Suspect
        // clusters come first, so the order differs from the input order idle, lock, sel, few.
        assertEquals(
            listOf("main.sel" to true, "main.lock" to true, "main.few" to false, "main.idle" to false),
            clusters.map { it.signature to it.suspectLeak },
        )
        // Mutex and Cond waits both classify as "lock", and `select (no cases)` as "select". `IO
        // wait`, `sleep` and `syscall` get their own classes, `runnable` counts as "running", and
        // anything unrecognised falls to "other".
        assertEquals(
            listOf("lock", "lock", "select", "io", "sleep", "syscall", "running", "other"),
            listOf("sync.Mutex.Lock", "sync.Cond.Wait", "select (no cases)", "IO wait", "sleep", "syscall", "runnable", "GC worker (idle)")
                .map(GoroutineDumpParser::classifyState),
        )
    }

    @Test
    fun `a race report keeps its access and creation groups`() {
        // The leading program line and the `==================` fences sit around the only
        // section, which yields a single report.
        val reports = RaceReportParser.parseRaceReports(
            """
            Starting the server
            ==================
            WARNING: DATA RACE
            Write at 0x00c000014108 by goroutine 7:
              main.main.func1()
                  /tmp/race.go:10 +0x44

            Previous read at 0x00c000014108 by main goroutine:
              main.main()
                  /tmp/race.go:13 +0x88

            Goroutine 7 (running) created at:
              runtime.newproc()
                  /usr/local/go/src/runtime/proc.go:4000 +0x1
              main.main()
                  /tmp/race.go:9 +0x7a
            ==================
            """.trimIndent(),
        )
        val report = reports.single()
        // The title joins the two access headers with ↔, drops each header's `at address`, and
        // appends the shared address once.
        assertEquals("Write by goroutine 7 ↔ Previous read by main goroutine at 0x00c000014108", report.title)
        // Roles are lowercased header words joined by an underscore (`Previous read` becomes
        // previous_read). `main goroutine` has no number, so its id is null. The creation group
        // takes 7 from `Goroutine 7 (running) created at`.
        assertEquals(
            listOf("write" to 7, "previous_read" to null, "created" to 7),
            report.groups.map { it.role to it.goroutineId },
        )
        // Each frame pairs a function line with the indented `file:line +pc` line beneath it, and
        // the pc loses its `+`. The frame under the Go runtime root is marked system, and the /tmp
        // frame is not.
        assertEquals(
            listOf("main.main.func1 /tmp/race.go:10 0x44 false", "runtime.newproc /usr/local/go/src/runtime/proc.go:4000 0x1 true"),
            listOf(report.groups[0].frames[0], report.groups[2].frames[0]).map { "${it.function.removeSuffix("()")} ${it.file}:${it.line} ${it.pc} ${it.system}" },
        )
    }
}
