/*
 * Feeds one log that mixes ASan, LSan, TSan, MSan and UBSan output to SanitizerLogParser.parseLog.
 * Each report and each of its stack groups is flattened into one text line, and the whole list is
 * compared at once. A final check reads the mutexes of the TSan write.
 */
package diagnostic.parse

import kotlin.test.Test
import kotlin.test.assertEquals

class SanitizerLogParserTest {
    @Test
    fun `asan, lsan, msan, tsan and ubsan reports with their stack groups`() {
        // The `Running test_app` line and the `==================` fences give nothing. The leak
        // report's SUMMARY names AddressSanitizer, yet the report's kind is still lsan, from its
        // own header. The UBSan line has no stack at all.
        val reports = SanitizerLogParser.parseLog(
            """
            Running test_app
            ==1==ERROR: AddressSanitizer: heap-use-after-free on address 0x602000000014 at pc 0x4c6d1f bp 0x7ffc sp 0x7ff0
            READ of size 4 at 0x602000000014 thread T0
                #0 0x4c6d1e in main /src/app.c:12:5
                #1 0x7f0a in __libc_start_main (/lib/x86_64-linux-gnu/libc.so.6+0x21b96)

            0x602000000014 is located 4 bytes inside of 16-byte region [0x602000000010,0x602000000020)
            freed by thread T0 here:
                #0 0x494e1d in free /usr/src/compiler-rt/asan_malloc_linux.cpp:52:3
                #1 0x4c6cd5 in operator delete(void*, unsigned long) /src/app.c:11

            previously allocated by thread T0 here:
                #0 0x4c6cca in main /src/app.c:10:15

            SUMMARY: AddressSanitizer: heap-use-after-free /src/app.c:12:5 in main
            ==2==ERROR: LeakSanitizer: detected memory leaks

            Direct leak of 24 byte(s) in 1 object(s) allocated from:
                #0 0x4af01b in malloc (/app+0x4af01b)
                #1 0x4dd0e1 in make_node /src/leak.c:4:10

            SUMMARY: AddressSanitizer: 24 byte(s) leaked in 1 allocation(s).
            ==================
            WARNING: ThreadSanitizer: data race (pid=1234)
              Write of size 4 at 0x55d0c8a4e014 by thread T2 (mutexes: write M1):
                #0 increment /src/race.c:8:3 (race+0x1234)

              Previous read of size 4 at 0x55d0c8a4e014 by main thread:
                #0 main /src/race.c:16 (race+0x12f0)

              Thread T2 (tid=1237, running) created by main thread at:
                #0 pthread_create <null> (libtsan.so.0+0x5ea99)
                #1 main /src/race.c:15:3 (race+0x12c5)

            SUMMARY: ThreadSanitizer: data race /src/race.c:8:3 in increment
            ==================
            ==3==WARNING: MemorySanitizer: use-of-uninitialized-value
                #0 0x4a1b2c in main /src/m.c:5:7

            SUMMARY: MemorySanitizer: use-of-uninitialized-value /src/m.c:5:7 in main
            /src/ub.c:5:12: runtime error: signed integer overflow: 2147483647 + 1 cannot be represented in type 'int'
            """.trimIndent(),
        )
        // The ASan summary is the access line with the thread in parentheses, and its location is
        // the faulting address. The `freed by` and `previously allocated by` blocks become the
        // freed and allocated groups. Frames located only as `(module+offset)`, such as
        // __libc_start_main and malloc, or at `<null>`, are absent, while the remaining frames
        // keep their original `#` index. The compiler-rt frame is marked system. A missing column
        // prints null. UBSan gets one made-up `runtime check` frame at the reported position.
        assertEquals(
            listOf(
                "asan|heap-use-after-free|READ of size 4 at 0x602000000014 (T0)|0x602000000014",
                "  access|Accessed (READ 4 bytes)|T0: #0 0x4c6d1e main /src/app.c:12:5",
                "  freed|Freed|T0: #0 0x494e1d free /usr/src/compiler-rt/asan_malloc_linux.cpp:52:3 system, " +
                    "#1 0x4c6cd5 operator delete(void*, unsigned long) /src/app.c:11:null",
                "  allocated|Allocated|T0: #0 0x4c6cca main /src/app.c:10:15",
                "lsan|detected|Direct leak (24 bytes in 1 obj)|null",
                "  leak|Direct leak (24 bytes in 1 obj)|null: #1 0x4dd0e1 make_node /src/leak.c:4:10",
                "tsan|data-race|data race|0x55d0c8a4e014",
                "  thread-write|Write (thread T2)|thread T2: #0 null increment /src/race.c:8:3",
                "  thread-read|Previous read (main thread)|main thread: #0 null main /src/race.c:16:null",
                "  created|Thread T2 created|main thread: #1 null main /src/race.c:15:3",
                "msan|use-of-uninitialized-value|MemorySanitizer: use-of-uninitialized-value /src/m.c:5:7 in main|null",
                "  access|Crash stack|null: #0 0x4a1b2c main /src/m.c:5:7",
                "ubsan|signed-integer-overflow|signed integer overflow: 2147483647 + 1 cannot be represented in type 'int'|null",
                "  access|Undefined behavior|null: #0 null runtime check /src/ub.c:5:12",
            ),
            reports.flatMap { report ->
                listOf("${report.kind}|${report.errorType}|${report.summary}|${report.location}") +
                    report.groups.map { group ->
                        "  ${group.kind}|${group.title}|${group.thread}: " + group.frames.joinToString {
                            "#${it.index} ${it.address} ${it.symbol} ${it.location}:${it.line}:${it.column}" + if (it.isSystem) " system" else ""
                        }
                    }
            },
        )
        // The mutex list comes from the `(mutexes: write M1)` suffix on the TSan write header.
        assertEquals(listOf("write M1"), reports[2].groups[0].mutexes)
    }
}
