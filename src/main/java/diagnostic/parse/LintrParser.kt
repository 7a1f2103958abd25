package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/**
 * Parser for lintr's `file:line:col: severity: [linter] message` lines.
 */
public class LintrParser : DiagnosticSource {
    override fun diagnosticsFor(text: String): List<Diagnostic> {
        // Trimming first lets indented lines match.
        val m = lintLinePattern.matchEntire(text.trim()) ?: return emptyList()
        // A line with no severity gives an empty group: it becomes an error whose code is
        // "parse" unless a linter code is present; "style" becomes a warning.
        val (file, lineRaw, colRaw, severityRaw, linterCode, message) = m.destructured
        return listOf(
            Diagnostic(
                path = file,
                line = lineRaw.toInt(),
                column = colRaw.toInt(),
                severity = if (severityRaw == "error" || severityRaw.isEmpty()) Severity.ERROR else Severity.WARNING,
                message = message.trim(),
                code = linterCode.ifEmpty { severityRaw.ifEmpty { "parse" } },
            ),
        )
    }

    /**
     * Stateless, so nothing is ever left to flush.
     */
    override fun getAllDiagnostics(): List<Diagnostic> = emptyList()

    private companion object {
        private val lintLinePattern =
            Regex("""^(\S.*?\.(?:R|r|Rmd|qmd)):(\d+):(\d+): (?:(style|warning|error): )?(?:\[(\w+)] )?(.+)$""")
    }
}
