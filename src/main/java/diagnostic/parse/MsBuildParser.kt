/*
 * Reads MSBuild console lines one at a time and turns matching ones into Diagnostic values. It
 * tries the located form first, then the form without a location, and suppresses any diagnostic
 * equal to one it has already returned.
 */
package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

class MsBuildParser : DiagnosticSource {

    /**
     * Holds every diagnostic this instance has returned. It relies on Diagnostic equality and
     * lasts as long as the instance.
     */
    private val seen = HashSet<Diagnostic>()

    override fun diagnosticsFor(line: String): List<Diagnostic> {
        val diagnostic = msbuildErrorRegex.matchEntire(line)?.let {
            // The end line and column groups are optional. When they are absent their values are
            // empty, so toIntOrNull gives null.
            val (file, startLine, startCol, endLine, endCol, severity, code, message) = it.destructured
            Diagnostic(
                path = file.trim(),
                line = startLine.toInt(),
                column = startCol.toInt(),
                severity = severity.parseSeverity(),
                message = message.trim(),
                code = code,
                endLine = endLine.toIntOrNull(),
                endColumn = endCol.toIntOrNull(),
            )
        } ?: msbuildNoLocationRegex.matchEntire(line)?.let {
            // The prefix is kept as path only when it looks like a path or a project/solution
            // file, otherwise null. line defaults to 1.
            val (project, severity, code, message) = it.destructured
            // A bare "error CS1234: msg" line does not match; the regex needs a prefix followed by
            // " : ".
            Diagnostic(
                path = project.trim().takeIf { path ->
                    path.contains('/') || path.contains('\\') || path.contains(projectFileRegex)
                },
                line = 1,
                column = null,
                severity = severity.parseSeverity(),
                message = message.trim(),
                code = code,
            )
        } ?: return emptyList()

        // An equal diagnostic on a later line returns an empty list, so each is emitted only once.
        return if (seen.add(diagnostic)) listOf(diagnostic) else emptyList()
    }

    /**
     * Nothing is collected here; results come only through diagnosticsFor.
     */
    override fun getAllDiagnostics(): List<Diagnostic> = emptyList()

    /**
     * Any value other than "warning" maps to ERROR. The regexes only capture error or warning.
     */
    private fun String.parseSeverity(): Severity =
        if (this == "warning") Severity.WARNING else Severity.ERROR

    companion object {
        /**
         * The optional trailing " [...]" group keeps a bracketed suffix out of the message.
         */
        private val msbuildErrorRegex =
            Regex(
                "^\\s*(.+?)\\((\\d+),(\\d+)(?:,(\\d+),(\\d+))?\\)\\s*: (error|warning) ([A-Za-z]+\\d+): (.*?)(?: \\[[^\\]]+])?\\s*$",
            )
        /**
         * The prefix is either free of ':' and '(' or ends in a project extension. The second
         * branch allows colons, as in drive-letter paths.
         */
        private val msbuildNoLocationRegex =
            Regex(
                "^\\s*([^:(]+?|.+?\\.\\w+proj) : (error|warning) ([A-Za-z]+\\d+): (.*?)(?: \\[[^\\]]+])?\\s*$",
            )
        private val projectFileRegex = Regex("\\.\\w+proj$|\\.sln$")
    }
}
