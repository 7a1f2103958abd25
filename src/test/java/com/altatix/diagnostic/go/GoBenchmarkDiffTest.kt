/*
 * Checks that GoBenchmarkDiff.parseSamples folds repeated lines of one benchmark into a single
 * sample, and that compare pairs benchmarks from two outputs by name. The test also fixes the
 * percent deltas, nulls and verdicts that compare reports for each pair.
 */
package com.altatix.diagnostic.go

import kotlin.test.Test
import kotlin.test.assertEquals

class GoBenchmarkDiffTest {
    @Test
    fun `deltas, the two percent band and a zero baseline`() {
        val before = """
            goos: linux
            BenchmarkA-8   1000   100 ns/op   64 B/op   2 allocs/op
            BenchmarkA-8   1000   100 ns/op   64 B/op   2 allocs/op
            BenchmarkB-8   1000   200 ns/op
            BenchmarkC-8   1000   0 ns/op
            BenchmarkGone-8   1000   5 ns/op
            PASS
        """.trimIndent()
        val after = """
            BenchmarkA-4   1000   98 ns/op   32 B/op   2 allocs/op
            BenchmarkB-4   1000   203 ns/op   8 B/op
            BenchmarkC-4   1000   5 ns/op
            BenchmarkNew-4   1000   5 ns/op
        """.trimIndent()
        // BenchmarkA has two result lines in `before`, so its one sample has runs 2: a count of
        // lines, not the 1000 iterations on each line.
        assertEquals(2, GoBenchmarkDiff.parseSamples(before).first().runs)
        // Names match although the `-8` and `-4` suffixes differ. For A, 100→98 ns is -2.0% and
        // already "faster", while B's 200→203 is +1.5% and stays "same". C's zero baseline gives
        // 100.0 rather than dividing by zero. B has no bytes before, so its bytes delta is null.
        // Gone and New each appear on one side only and are left out.
        assertEquals(
            listOf(
                GoBenchmarkDelta("BenchmarkA", 100.0, 98.0, -2.0, 64.0, 32.0, -50.0, 2.0, 2.0, 0.0, "faster"),
                GoBenchmarkDelta("BenchmarkB", 200.0, 203.0, 1.5, null, 8.0, null, null, null, null, "same"),
                GoBenchmarkDelta("BenchmarkC", 0.0, 5.0, 100.0, null, null, null, null, null, null, "slower"),
            ),
            GoBenchmarkDiff.compare(before, after),
        )
    }
}
