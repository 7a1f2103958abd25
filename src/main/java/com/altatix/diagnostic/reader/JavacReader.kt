/*
 * Turns compiler output, fed one line at a time, into Diagnostic values. A javac header starts a
 * pending diagnostic in the collector and moves the state machine through SOURCE, CARET and
 * DETAILS. The caret line supplies the column, and indented "name: value" lines are attached as
 * details. The first line that fits none of these flushes the pending diagnostic. Output that ends
 * mid-block is emitted only when getAllDiagnostics is called.
 */
package com.altatix.diagnostic.reader

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity
import diagnostic.parse.DiagnosticCollector
import diagnostic.parse.DiagnosticSource

/**
 * Parses javac and Maven compiler diagnostics. A javac diagnostic is held until its source line,
 * caret line and detail lines (`symbol:`/`location:`) have been read; a Maven diagnostic is
 * returned at once.
 */
class JavacReader : DiagnosticSource {
    private val collector = DiagnosticCollector()
    private var state = State.IDLE

    private enum class State {
        IDLE, SOURCE, CARET, DETAILS,
    }

    override fun diagnosticsFor(line: String): List<Diagnostic> {
        diagnosticLinePattern.matchEntire(line)?.let { result ->
            val (filePath, lineNumber, kind, message) = result.destructured
            // Whatever collector.start returns is passed straight back to the caller.
            state = State.SOURCE
            return collector.start(
                Diagnostic(filePath, lineNumber.toInt(), null, toSeverity(kind), message),
            )
        }

        mavenLinePattern.matchEntire(line)?.let { result ->
            val (kind, filePath, lineNumber, colNumber, message) = result.destructured
            state = State.IDLE
            // Any pending javac diagnostic is flushed first, so it is returned ahead of the Maven
            // diagnostic.
            return collector.flush() +
                Diagnostic(filePath, lineNumber.toInt(), colNumber.toInt(), toSeverity(kind), message)
        }

        when (state) {
            State.IDLE -> return emptyList()
            // The line right after a javac header is the echoed source line and is ignored.
            State.SOURCE -> state = State.CARET
            State.CARET -> {
                // Columns are 1-based: in "    ^" the caret sits at index 4, giving column 5.
                val column = line.indexOf('^')
                // Only a line made of carets and whitespace counts. Any other line goes to
                // appendDetail, where it either adds a detail or ends the block.
                if (column >= 0 && isCaretLine(line, '^')) {
                    collector.updatePending { it.copy(column = column + 1) }
                    state = State.DETAILS
                } else {
                    return appendDetail(line)
                }
            }
            State.DETAILS -> return appendDetail(line)
        }

        return emptyList()
    }

    override fun getAllDiagnostics(): List<Diagnostic> {
        val result = collector.flush()
        state = State.IDLE
        return result
    }

    private fun appendDetail(line: String): List<Diagnostic> {
        // Headers are matched before this is reached, so only non-header lines arrive here.
        if (detailLinePattern.matches(line)) {
            collector.addLine(line.trim())
            state = State.DETAILS
            return emptyList()
        }
        // A line that is neither a header nor a detail ends the block and is otherwise discarded.
        state = State.IDLE
        return collector.flush()
    }

    private fun isCaretLine(line: String, char: Char): Boolean = line.all { it == char || it.isWhitespace() }

    /**
     * Any kind other than "error", in any letter case, maps to WARNING.
     */
    private fun toSeverity(text: String): Severity = if (text.equals("error", ignoreCase = true)) Severity.ERROR else Severity.WARNING

    companion object {
        // Matches: "Foo.java:12: error: cannot find symbol"
        private val diagnosticLinePattern = Regex("""^(\S.*?\.java):(\d+): (error|warning): (.+)$""")

        // Matches: "[ERROR] /path/Foo.java:[12,10] cannot find symbol"
        private val mavenLinePattern = Regex("""^\[(ERROR|WARNING)\] (\S.*?\.java):\[(\d+),(\d+)\] (.+)$""")

        // Matches: "  symbol:   variable x" or "  location: class Foo"
        private val detailLinePattern = Regex("""^\s+\w[\w ]*:\s.*$""")
    }
}
