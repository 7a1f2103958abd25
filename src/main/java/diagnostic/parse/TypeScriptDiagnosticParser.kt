package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/**
 * Stateful parser for TypeScript compiler output (`tsc`), covering both diagnostics with a
 * location:
 *
 * ```
 * src/file.ts(10,5): error TS2304: Cannot find name 'foo'.
 *   Did you mean 'bar'?
 * ```
 *
 * and diagnostics without one:
 *
 * ```
 * error TS2304: Cannot find name 'foo'.
 *   Did you mean 'bar'?
 * ```
 *
 * Indented lines following a diagnostic are collected as its continuation.
 */
class TypeScriptDiagnosticParser : DiagnosticSource {
  private val collector = DiagnosticCollector()

  override fun diagnosticsFor(line: String): List<Diagnostic> {
    tsFullPattern.matchEntire(line)?.let { m ->
      val (path, lineNo, column, level, code, message) = m.destructured
      return collector.start(
          Diagnostic(
            path = path,
            line = lineNo.toInt(),
            column = column.toInt(),
            severity = parseSeverity(level),
            message = message,
            code = code
          )
      )
    }
    tsShortPattern.matchEntire(line)?.let { m ->
      val (level, code, message) = m.destructured
      return collector.start(
          Diagnostic(
            path = null,
            line = 1,
            column = null,
            severity = parseSeverity(level),
            message = message,
            code = code
          )
      )
    }
    // Continuation needs a pending diagnostic and at least two leading spaces; indentation is
    // kept, trailing spaces trimmed, and a blank line flushes.
    if (collector.hasPending() && (line.startsWith("  ") && line.isNotBlank())) {
      collector.addLine(line.trimEnd())
      return emptyList()
    }
    // Not a `tsc` line: emit the pending diagnostic and drop the non-diagnostic line.
    return collector.flush()
  }

  /**
   * At end of input the last pending diagnostic is emitted.
   */
  override fun getAllDiagnostics(): List<Diagnostic> = collector.flush()

  private fun parseSeverity(level: String): Severity = when (level) {
    "error" -> Severity.ERROR
    "warning" -> Severity.WARNING
    else -> Severity.INFO
  }

  /**
   * The message group is `.*`, so an empty message still matches; level `message` maps to INFO.
   */
  companion object {
    // <path>(<line>,<col>): <level> TS####: <message>
    private val tsFullPattern = Regex("^(\\S.*?)\\((\\d+),(\\d+)\\): (error|warning|message) (TS\\d+): (.*)$")
    // <level> TS####: <message>  (no location)
    private val tsShortPattern = Regex("^(error|warning|message) (TS\\d+): (.*)$")
  }
}
