/*
 * Turns one line of compiler output in the form path:line:column: level: message into at most one
 * Diagnostic, and returns an empty list when the line doesn't fit that form. The level sets the
 * severity, with note mapped to INFO, and a trailing bracketed warning flag is moved out of the
 * message into the code.
 */
package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/** Diagnostics in the form `path:line:column: severity: message`. */
class GenericDiagnosticParser : DiagnosticSource {
    override fun diagnosticsFor(text: String): List<Diagnostic> {
        val (path, lineNumber, column, level, rawMessage) =
            genericPattern.matchEntire(text)?.destructured ?: return emptyList()
        val severity = when (level) {
            "fatal error", "error" -> Severity.ERROR
            "warning" -> Severity.WARNING
            else -> Severity.INFO
        }

        // A trailing warning flag in brackets becomes the diagnostic's code.
        val warningMatch = warningCodePattern.find(rawMessage)

        // For example, "a.c:3:5: warning: unused x [-Wunused-variable]" gives WARNING, message
        // "unused x" and code "-Wunused-variable". The flag's leading whitespace is removed along
        // with it.
        return listOf(
            Diagnostic(
                path = path,
                line = lineNumber.toInt(),
                column = column.toInt(),
                severity = severity,
                message = warningMatch?.let { rawMessage.removeRange(it.range).trimEnd() } ?: rawMessage,
                code = warningMatch?.groupValues?.get(1)
            )
        )
    }

    companion object {
        /**
         * The lazy path group takes the shortest prefix that is still followed by :digits:digits:
         * and a known level.
         */
        private val genericPattern = Regex("""^(\S.*?):(\d+):(\d+): (fatal error|error|warning|note): (.+)$""")

        // Warning flags such as [-Wunused-variable] or [-Werror=...]
        private val warningCodePattern = Regex("""\s*\[(-W[\w-]+(?:=[\w-]*)?|-Werror[\w,=-]*)]$""")
    }
}
