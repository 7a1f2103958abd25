package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/**
 * Parser for Pyright output.
 *
 * Two line shapes are recognized:
 * - `  /abs/file.py:3:4 - error: Expression expected (reportSyntaxError)`
 *   -- a located finding.
 * - A continuation line (deeper indentation, no file/line) directly under
 *   one of the above, which is appended to the pending diagnostic.
 *
 * The trailing `(reportX)` rule name is stripped from the message and moved
 * into [Diagnostic.code] when buffered diagnostics are flushed.
 *
 * With [downgradeErrors] set, errors become warnings unless their rule is one
 * of [keepErrorRules].
 */
public class PyrightParser(private val downgradeErrors: Boolean = false) : DiagnosticSource {
    /**
     * Holds the diagnostic that later continuation lines extend.
     */
    private val collector = DiagnosticCollector()

    override fun diagnosticsFor(text: String): List<Diagnostic> {
        val located = pyrightLinePattern.matchEntire(text)
        if (located != null) {
            val (file, lineRaw, colRaw, kind, message) = located.destructured
            // The earlier pending diagnostic is flushed before the new one starts, so output keeps
            // input order.
            return flushBuffered() + collector.start(
                Diagnostic(
                    path = file,
                    line = lineRaw.toInt(),
                    column = colRaw.toInt(),
                    severity = toSeverity(kind),
                    message = message,
                ),
            )
        }
        // Continuation needs a pending diagnostic and at least three leading whitespace
        // characters; located lines were already taken above. The length check guards text[2].
        if (collector.hasPending() && text.length > 2 && text.startsWith("  ") && text[2].isWhitespace() && text.isNotBlank()) {
            // A continuation line under the pending diagnostic: its indent is
            // reduced by four before it is appended.
            val trimmed = text.trimEnd()
            val indent = trimmed.takeWhile { it.isWhitespace() }
            val content = trimmed.drop(indent.length)
            // Example: six leading spaces become two; indents under four drop to none.
            val adjusted = " ".repeat(maxOf(indent.length - 4, 0)) + content
            collector.addLine(adjusted)
            return emptyList()
        }
        // Any other line ends the pending diagnostic.
        return flushBuffered()
    }

    /**
     * Emits whatever is still pending when the stream ends.
     */
    override fun getAllDiagnostics(): List<Diagnostic> = flushBuffered()

    private fun flushBuffered(): List<Diagnostic> {
        val flushed = collector.flush()
        val result = ArrayList<Diagnostic>()
        for (d in flushed) {
            // Without a trailing "(reportX)" the diagnostic passes unchanged, so downgradeErrors
            // never applies to it.
            val m = rulePattern.find(d.message)
            if (m == null) {
                result += d
                continue
            }
            val ruleName = m.groupValues[1]
            val severity = if (downgradeErrors && d.severity == Severity.ERROR &&
                ruleName !in keepErrorRules
            ) {
                Severity.WARNING
            } else {
                d.severity
            }
            result += d.copy(
                severity = severity,
                message = d.message.removeRange(m.range).trimEnd(),
                code = ruleName,
            )
        }
        return result
    }

    /**
     * The regex admits only these three kinds, so else means "information".
     */
    private fun toSeverity(kind: String): Severity = when (kind) {
        "error" -> Severity.ERROR
        "warning" -> Severity.WARNING
        else -> Severity.INFO
    }

    private companion object {
        // Lazy file group: the path ends at the first ":N:N - ".
        private val pyrightLinePattern =
            Regex("""^\s+(\S.*?):(\d+):(\d+) - (error|warning|information): (.*)$""")
        private val rulePattern = Regex("""\s*\((report\w+)\)\s*$""")

        // Rules whose errors stay errors even when [downgradeErrors] is set.
        private val keepErrorRules = setOf(
            "reportMissingImports",
            "reportUndefinedVariable",
            "reportMissingModuleSource",
            "reportImportCycles",
            "reportInvalidStringEscapeSequence",
        )
    }
}
