/*
 * Reads julia output one line at a time and keeps two pieces of state between calls. A "# Error @
 * file:line:col" header is held in pendingError until a └ frame line supplies its message. A held
 * header is emitted with the fixed message "Syntax error" if another header arrives or
 * getAllDiagnostics is called first. An "ERROR: LoadError:" line stores its text in
 * pendingLoadFile, and a later line containing "in expression starting at file.jl:line" turns that
 * text into an error at that location.
 */
package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/** julia parse errors and load errors. */
class JuliaDiagnosticParser : DiagnosticSource {
    // A parse error header is held until the line carrying its message arrives.
    private var pendingError: Diagnostic? = null

    // Message of an `ERROR: LoadError:` line, held until the
    // `in expression starting at` line gives its location.
    private var pendingLoadFile: String? = null

    override fun diagnosticsFor(text: String): List<Diagnostic> {
        val header = juliaErrorPattern.matchEntire(text.trim())
        if (header != null) {
            val (level, path, line, column) = header.destructured
            // A new header closes the previous one first, so the older header is returned with the
            // placeholder message rather than lost.
            val finished = takePending()
            pendingError = Diagnostic(
                path = path,
                line = line.toInt(),
                column = column.toInt(),
                severity = if (level == "Warning") Severity.WARNING else Severity.ERROR,
                message = "",
                code = "ParseError"
            )
            return finished
        }

        // While a parse error is pending, every non-header line returns here. Load-error lines are
        // therefore not examined until a frame line or a new header clears it.
        pendingError?.let { error ->
            val frame = juliaStackFramePattern.matchEntire(text.trim())
            if (frame != null) {
                pendingError = null
                return listOf(error.copy(message = frame.groupValues[1].trim()))
            }
            // Other lines are skipped while the error is pending.
            return emptyList()
        }

        val loadError = loadErrorPattern.matchEntire(text.trim())
        if (loadError != null) {
            pendingLoadFile = loadError.groupValues[1].trim()
            return emptyList()
        }

        pendingLoadFile?.let { loadedFile ->
            expressionStartPattern.find(text)?.let { match ->
                pendingLoadFile = null
                val (path, line) = match.destructured
                // The code is the text before the first colon when that text ends in "Error". For
                // example, "UndefVarError: x not defined" gives UndefVarError, and anything else
                // gives LoadError.
                return listOf(
                    Diagnostic(
                        path = path,
                        line = line.toInt(),
                        column = null,
                        severity = Severity.ERROR,
                        message = loadedFile,
                        code = loadedFile.substringBefore(':').takeIf { it.endsWith("Error") } ?: "LoadError"
                    )
                )
            }
        }

        return emptyList()
    }

    /**
     * Only a pending parse error is flushed here; a load error still waiting for its location line
     * is not emitted.
     */
    override fun getAllDiagnostics(): List<Diagnostic> = takePending()

    private fun takePending(): List<Diagnostic> {
        val error = pendingError
        pendingError = null
        return listOfNotNull(error?.copy(message = "Syntax error"))
    }

    companion object {
        // # Error @ path.jl:line:column
        private val juliaErrorPattern = Regex("""^# (Error|Warning) @ (\S.*?\.jl):(\d+):(\d+)$""")

        // # └── <message>
        private val juliaStackFramePattern = Regex("""^#\s*[└╙]\s*─*\s*(.+)$""")

        // `ERROR: LoadError: <message>`
        private val loadErrorPattern = Regex("""^ERROR: LoadError: (.+)$""")

        // `in expression starting at file.jl:line`
        private val expressionStartPattern = Regex("""in expression starting at (\S.*?\.jl):(\d+)""")
    }
}
