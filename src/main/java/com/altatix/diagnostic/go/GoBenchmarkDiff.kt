/*
 * Parses Go benchmark output into per-benchmark averages and compares a before run with an after
 * run. parseSamples groups matching result lines by benchmark name, ignoring the trailing
 * CPU-count suffix, and averages ns/op, B/op and allocs/op for each group. compare parses both
 * inputs, pairs samples by name, turns each metric into a percent change and labels the timing
 * change with a verdict. Nothing is kept between calls; the regexes are fixed values.
 */
package com.altatix.diagnostic.go

import kotlin.math.abs

object GoBenchmarkDiff {
    fun parseSamples(input: String): List<GoBenchmarkSample> {
        class Row(val ns: Double, val bytes: Double?, val allocs: Double?)

        val rowsByName = linkedMapOf<String, MutableList<Row>>()
        input.lineSequence().forEach { rawLine ->
            val match = benchLinePattern.matchEntire(rawLine.trim()) ?: return@forEach
            /**
             * The trailing "-N" is stripped, so "BenchmarkFoo-8" and "BenchmarkFoo-16" fall into
             * one group named "BenchmarkFoo".
             */
            val name = cpuSuffixPattern.replace(match.groupValues[1], "")
            /**
             * Lines whose ns/op text matches the digit-and-dot pattern but is not a number, such
             * as "1.2.3", are dropped entirely.
             */
            val nsPerOp = match.groupValues[3].toDoubleOrNull() ?: return@forEach
            val bytesPerOp = match.groupValues[4].takeIf { it.isNotEmpty() }?.toDoubleOrNull()
            val allocsPerOp = match.groupValues[5].takeIf { it.isNotEmpty() }?.toDoubleOrNull()
            rowsByName.getOrPut(name) { mutableListOf() }
                .add(Row(nsPerOp, bytesPerOp, allocsPerOp))
        }
        // Groups keep the order in which names first appear. With rows of 100 and 110 ns, nsPerOp
        // is 105 and runs is 2. B/op and allocs/op are averaged only over the rows that report
        // them and are null if no row does.
        return rowsByName.map { (name, rows) ->
            GoBenchmarkSample(
                name = name,
                runs = rows.size,
                nsPerOp = rows.map { it.ns }.average(),
                bytesPerOp = rows.mapNotNull { it.bytes }.takeIf { it.isNotEmpty() }?.average(),
                allocsPerOp = rows.mapNotNull { it.allocs }.takeIf { it.isNotEmpty() }?.average(),
            )
        }
    }

    fun compare(before: String, after: String): List<GoBenchmarkDelta> {
        val beforeSamples = parseSamples(before).associateBy { it.name }
        val afterSamples = parseSamples(after)
        // Results follow the order of the after input; a benchmark present in only one input
        // produces no delta.
        return afterSamples.mapNotNull { afterSample ->
            val beforeSample = beforeSamples[afterSample.name] ?: return@mapNotNull null
            val nsDelta = percentChange(beforeSample.nsPerOp, afterSample.nsPerOp)
            val bytesDelta = beforeSample.bytesPerOp?.let { before ->
                afterSample.bytesPerOp?.let { after -> percentChange(before, after) }
            }
            val allocsDelta = beforeSample.allocsPerOp?.let { before ->
                afterSample.allocsPerOp?.let { after -> percentChange(before, after) }
            }
            // The ±2% bounds are inclusive: 100 to 98 ns gives -2.0 and "faster", while 100 to
            // 101.9 ns gives 1.9 and "same".
            val verdict = when {
                nsDelta <= -2.0 -> "faster"
                nsDelta >= 2.0 -> "slower"
                else -> "same"
            }
            GoBenchmarkDelta(
                name = afterSample.name,
                beforeNsPerOp = beforeSample.nsPerOp,
                afterNsPerOp = afterSample.nsPerOp,
                nsDeltaPercent = nsDelta,
                beforeBytesPerOp = beforeSample.bytesPerOp,
                afterBytesPerOp = afterSample.bytesPerOp,
                bytesDeltaPercent = bytesDelta,
                beforeAllocsPerOp = beforeSample.allocsPerOp,
                afterAllocsPerOp = afterSample.allocsPerOp,
                allocsDeltaPercent = allocsDelta,
                verdict = verdict,
            )
        }
    }

    private val benchLinePattern = Regex(
        pattern = "^(Benchmark\\S+)\\s+(\\d+)\\s+([\\d.]+)\\s+ns/op(?:\\s+([\\d.]+)\\s+B/op)?(?:\\s+([\\d.]+)\\s+allocs/op)?.*$",
    )
    private val cpuSuffixPattern = Regex("-\\d+$")

    // A zero baseline counts as no change when the new value is also zero, else as +100%.
    private fun percentChange(before: Double, after: Double): Double {
        // A 1e-9 tolerance is used instead of exact zero, so 0 to 5 reports +100% and 0 to 0
        // reports 0%.
        if (abs(before) < 1e-9) return if (abs(after) < 1e-9) 0.0 else 100.0
        return ((after - before) / before) * 100.0
    }
}
