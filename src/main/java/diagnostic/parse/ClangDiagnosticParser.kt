package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/**
 * Stateless parser for single-line compiler diagnostics. Recognizes:
 *
 * ```
 * path/to/file.c:14:3: warning: implicit conversion loses integer precision
 * ```
 *
 * and:
 *
 * ```
 * path/to/file.c:10:16: error: 'argument' undeclared
 * ```
 *
 * An optional bracketed code directly after the level (`error[E0308]:`) becomes the diagnostic
 * code. Notes and helps (`note:` / `help:`) are mapped to [Severity.INFO].
 */
class ClangDiagnosticParser : DiagnosticSource {
  override fun diagnosticsFor(line: String): List<Diagnostic> {
    // Each line stands alone; lines that don't match, including indented ones, yield nothing.
    val match = diagnosticPattern.matchEntire(line) ?: return emptyList()
    // code is empty when the bracketed part is absent, hence the ifEmpty null below.
    val (path, lineNo, column, level, code, message) = match.destructured
    val severity = when (level) {
      "error" -> Severity.ERROR
      "warning" -> Severity.WARNING
      else -> Severity.INFO
    }
    return listOf(
        Diagnostic(
          path = path,
          line = lineNo.toInt(),
          column = column.toInt(),
          severity = severity,
          message = message,
          code = code.ifEmpty { null }
        )
    )
  }

  /**
   * The lazy path group ends at the first `:<line>:<col>: <level>` that lets the rest match.
   */
  companion object {
    // <path>:<line>:<col>: <level>[[code]]: <message>
    private val diagnosticPattern =
      Regex("^(\\S.*?):(\\d+):(\\d+): (error|warning|note|help)(?:\\[(\\w+)\\])?: (.+)$")
  }
}
