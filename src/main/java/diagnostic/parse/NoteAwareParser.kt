/*
 * Groups compiler output in which note lines follow the error or warning they belong to. Each
 * matching line that isn't absorbed as a note starts a new pending diagnostic and records its
 * path:line in place. A later note at that same place is handed to the collector with addLine. A
 * non-matching line, a new diagnostic or getAllDiagnostics flushes the collector through
 * attachRules. That step moves a trailing [rule-name] from the first message line into the code.
 */
package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/*
 Diagnostics in the form:
   path:line[:column]: error: ...
   path:line[:column]: note: ...
 A note at the same path and line as the pending diagnostic is appended to it.
 */
class NoteAwareParser : DiagnosticSource {
    private val pending = DiagnosticCollector()
    /**
     * place is never reset, so it only means something together with pending.hasPending().
     */
    private var place: String? = null

    override fun diagnosticsFor(text: String): List<Diagnostic> {
        val (path, line, column, level, message) =
            noteLinePattern.matchEntire(text.trimEnd())?.destructured
                ?: return attachRules()

        // A note at another path or line, or one arriving when nothing is pending, falls through
        // and becomes its own INFO diagnostic.
        if (level == "note" && pending.hasPending() && place == "$path:$line") {
            pending.addLine(message)
            return emptyList()
        }

        val severity = when (level) {
            "error" -> Severity.ERROR
            "warning" -> Severity.WARNING
            else -> Severity.INFO
        }

        place = "$path:$line"

        // attachRules is evaluated before start, so the earlier diagnostic, with its gathered
        // notes, is flushed ahead of the new one. A missing column becomes 1.
        return attachRules() + pending.start(
            Diagnostic(
                path = path,
                line = line.toInt(),
                column = column.ifEmpty { "1" }.toInt(),
                severity = severity,
                message = message
            )
        )
    }

    override fun getAllDiagnostics() = attachRules()

    private fun attachRules(): List<Diagnostic> {
        val finished = pending.flush()
        return finished.map { diagnostic ->
            val firstLine = diagnostic.message.lineSequence().first()
            val ruleTag = ruleTagPattern.find(firstLine)
            if (ruleTag == null) {
                diagnostic
            } else {
                // Only the first message line is searched. For example, "unused value [dead-code]"
                // becomes message "unused value" with code "dead-code", and any following lines
                // are kept unchanged.
                diagnostic.copy(
                    message = firstLine.removeRange(ruleTag.range).trimEnd() +
                        diagnostic.message.removePrefix(firstLine),
                    code = ruleTag.groupValues[1]
                )
            }
        }
    }

    companion object {
        /**
         * An optional drive letter such as C: may come before a path that contains no further
         * colons.
         */
        private val noteLinePattern = Regex("""^((?:[A-Za-z]:)?[^:\n]+):(\d+):(?:(\d+):)? (error|warning|note): (.*)$""")

        // Trailing rule name in brackets, e.g. [rule-name]
        private val ruleTagPattern = Regex("""\s+\[([a-z][a-z0-9-]*)]\s*$""")
    }
}
