package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/** go build and go vet diagnostics: `path.go:line:column: message` followed by tab-indented context. */
class GoDiagnosticParser : DiagnosticSource {
    private val pending = DiagnosticCollector()

    override fun diagnosticsFor(text: String): List<Diagnostic> {
        val match = goPattern.matchEntire(text)
        if (match != null) {
            val (path, line, column, message) = match.destructured
            return pending.start(
                Diagnostic(
                    path = path,
                    line = line.toInt(),
                    column = column.toIntOrNull(),
                    severity = Severity.ERROR,
                    message = message
                )
            )
        }

        // Tab-indented lines continue the pending diagnostic.
        if (pending.hasPending() && text.startsWith("\t")) {
            pending.addLine(text.trim())
            return emptyList()
        }

        // Any other line ends the pending diagnostic.
        return pending.flush()
    }

    override fun getAllDiagnostics() = pending.flush()

    companion object {
        // Optional `vet: ` prefix, then path.go:line[:column]: message
        private val goPattern = Regex("""^(?:vet: )?(\S.*?\.go):(\d+):(?:(\d+):)? (.+)$""")
    }
}
