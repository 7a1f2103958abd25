package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity
import java.net.URI

/** Kotlin compiler diagnostics. */
class KotlinDiagnosticParser : DiagnosticSource {
    override fun diagnosticsFor(text: String): List<Diagnostic> {
        // w: foo.kt:3:17 Parameter 'x' is never used
        // w: file:///repo/foo.kt:3:17 Parameter 'x' is never used
        kotlinPositionPattern.matchEntire(text)?.let { match ->
            val (level, fileUri, path, line, column, message) = match.destructured
            return listOf(
                Diagnostic(
                    path = if (fileUri.isEmpty()) path else toFilePath(path),
                    line = line.toInt(),
                    column = column.toInt(),
                    severity = toSeverity(level),
                    message = message
                )
            )
        }

        // e: path/foo.kt: (line, column): message
        parenPositionPattern.matchEntire(text)?.let { match ->
            val (level, path, line, column, message) = match.destructured
            return listOf(
                Diagnostic(
                    path = path,
                    line = line.toInt(),
                    column = column.toInt(),
                    severity = toSeverity(level),
                    message = message
                )
            )
        }

        return emptyList()
    }

    /**
     * `i` and any other level map to INFO.
     */
    private fun toSeverity(level: String): Severity = when (level) {
        "e" -> Severity.ERROR
        "w" -> Severity.WARNING
        else -> Severity.INFO
    }

    /**
     * If the URI constructor throws, the raw path is used. Otherwise percent escapes are decoded,
     * so `/my%20repo/a.kt` becomes `/my repo/a.kt`.
     */
    private fun toFilePath(path: String): String = runCatching {
        URI("file://$path").path
    }.getOrNull() ?: path

    companion object {
        private val kotlinPositionPattern = Regex("""^([ewi]): (file://)?(\S.*?):(\d+):(\d+) (.+)$""")
        /**
         * For example, `e: src/a.kt: (3, 17): msg`.
         */
        private val parenPositionPattern = Regex("""^([ewi]): (\S.*?): \((\d+), (\d+)\): (.+)$""")
    }
}
