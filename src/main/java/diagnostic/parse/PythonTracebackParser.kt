package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/**
 * Parser for Python traceback and warning output.
 *
 * A traceback ends in `ClassName: message`; its location comes from the last
 * `File "..."` frame seen, so this is a stateful line parser. Warning lines of
 * the shape `path:line: SomeWarning: message` are parsed on their own.
 */
public class PythonTracebackParser : DiagnosticSource {
    /**
     * line is only meaningful while path is non-null.
     */
    private var path: String? = null
    private var line: Int = 0

    override fun diagnosticsFor(text: String): List<Diagnostic> {
        run {
            // Each frame overwrites the last, so the innermost frame seen before the closing line
            // gives the location.
            val m = fileLinePattern.matchEntire(text)
            if (m != null) {
                path = m.groupValues[1]
                line = m.groupValues[2].toInt()
                return emptyList()
            }
        }
        run {
            // Warning lines stand alone and leave the traceback state untouched.
            val m = pythonWarningPattern.matchEntire(text)
            if (m != null) {
                val (file, lineRaw, kind, msg) = m.destructured
                return listOf(
                    Diagnostic(
                        path = file,
                        line = lineRaw.toInt(),
                        column = null,
                        severity = Severity.WARNING,
                        message = msg,
                        code = kind,
                    ),
                )
            }
        }
        // An exception line with no frame before it is ignored.
        val path = this.path ?: return emptyList()
        // "ValueError: bad" gives code "ValueError", message "bad"; a "...Warning:" line here
        // still becomes an error.
        val m = errorMessagePattern.matchEntire(text) ?: return emptyList()
        // Clearing path means the next exception line needs a fresh frame; the stale line is never
        // read until path is set again.
        this.path = null
        return listOf(
            Diagnostic(
                path = path,
                line = line,
                column = null,
                severity = Severity.ERROR,
                message = m.groupValues[2],
                code = m.groupValues[1],
            ),
        )
    }

    private companion object {
        // A traceback frame: double-quoted path, `, line N` and optionally more
        // after it.
        private val fileLinePattern = Regex("""^\s*File "(.+)", line (\d+)(?:,.*)?$""")

        // The closing "ClassName: message" line of a traceback; the class name may be dotted.
        private val errorMessagePattern = Regex("""^([\w.]*(?:Error|Exception|Warning)): (.+)$""")

        // A located warning line: `path.py:line: SomeWarning: message`.
        private val pythonWarningPattern = Regex("""^(.+\.pyi?):(\d+): (\w*Warning): (.+)$""")
    }
}
