package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/**
 * Parser for PHP error lines of the shape
 * `<kind>: <message> in <file> on line <n>`.
 *
 * Parse and fatal errors become errors; every other kind becomes a warning.
 */
public class PhpErrorParser : DiagnosticSource {

    /**
     * matchEntire needs the whole line to fit the shape; any other line yields no diagnostic.
     * lineRaw holds only digits, but toInt still throws on a number too large for Int.
     */
    override fun diagnosticsFor(text: String): List<Diagnostic> {
        val m = phpErrorPattern.matchEntire(text) ?: return emptyList()
        // The message group is greedy, so the path starts after the last " in " before " on line";
        // a path that itself contains " in " gets split.
        val (kindRaw, msgRaw, pathRaw, lineRaw) = m.destructured
        return listOf(
            Diagnostic(
                path = pathRaw,
                line = lineRaw.toInt(),
                column = null,
                severity = if (kindRaw in errorTypes) Severity.ERROR else Severity.WARNING,
                message = msgRaw.trim(),
                code = kindRaw,
            ),
        )
    }

    private companion object {
        // The kind token may carry a "PHP " prefix; both forms are accepted.
        private val phpErrorPattern = Regex(
            """^(?:PHP )?(Parse error|Fatal error|Deprecated|Warning|Notice|Strict Standards):\s+(.+) in (.+?) on line (\d+)$""",
        )

        /**
         * Compared against the kind without its "PHP " prefix, which the regex keeps outside the
         * group.
         */
        private val errorTypes = setOf("Parse error", "Fatal error")
    }
}
