package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/**
 * Stateful parser for Ruby interpreter output. Recognizes:
 *
 * ```
 * ruby: path/to/file.rb:65: syntax errors found
 * > 65 | end
 *      | ^~~ unexpected `end'
 * ```
 *
 * and:
 *
 * ```
 * path/to/file.rb:31: warning: mismatched indentations at 'end' with 'if' at 29
 * ```
 *
 * Every emitted diagnostic carries a file path.
 */
class RubyDiagnosticParser : DiagnosticSource {
  private var path: String? = null
  private var header: String? = null
  private var line: Int = 0
  private var caretReported: Boolean = false

  override fun diagnosticsFor(line: String): List<Diagnostic> {
    warningPattern.matchEntire(line)?.let { warning ->
      val (path, lineNo, message) = warning.destructured
      return flushPending() + Diagnostic(path, lineNo.toInt(), null, Severity.WARNING, message, "warning")
    }
    // Checked before the single-line pattern: `syntax error found` matches both and must open a
    // block instead of emitting at once.
    rubySyntaxPattern.matchEntire(line)?.let { syntaxHeader ->
      val prev = flushPending()
      val (path, lineNo, header) = syntaxHeader.destructured
      this.path = path
      this.line = lineNo.toInt()
      this.header = header
      return prev
    }
    syntaxErrorPattern.matchEntire(line)?.let { syntaxError ->
      val (path, lineNo, message) = syntaxError.destructured
      return flushPending() + Diagnostic(
        path = path,
        line = lineNo.toInt(),
        column = null,
        severity = Severity.ERROR,
        message = message,
        code = "SyntaxError"
      )
    }
    // Outside a header block, other lines produce nothing.
    val currentPath = path ?: return emptyList()
    if (line.isBlank()) return flushPending()
    // `> 65 | end` sets the line used by the caret lines after it.
    sourceLinePattern.matchEntire(line)?.let { this.line = it.groupValues[1].toInt() }
    // Each caret line emits its own error; bar at index 5 and caret at index 7 give column 7 - 5 -
    // 1 = 1.
    val caret = caretPattern.matchEntire(line) ?: return emptyList()
    // Stops flushPending from also emitting the header as a path-only error.
    caretReported = true

    // Column of the caret, counted from the gutter bar.
    val column = caret.groups[2]!!.range.first - caret.groups[1]!!.range.last - 1
    return listOf(
        Diagnostic(
          path = currentPath,
          line = this.line,
          column = column,
          severity = Severity.ERROR,
          message = caret.groupValues[3],
          code = "SyntaxError"
        )
    )
  }

  override fun getAllDiagnostics(): List<Diagnostic> {
    return flushPending()
  }

  /**
   * Emits a pending path-only diagnostic for a `syntax errors found` header that no caret block
   * followed, otherwise resets state. Returns an empty list when there is nothing pending.
   */
  private fun flushPending(): List<Diagnostic> {
    val currentPath = path ?: return emptyList()
    // Caret errors already covered this header.
    val result = if (caretReported) {
      emptyList()
    } else {
      listOf(
          Diagnostic(
            path = currentPath,
            line = line,
            column = null,
            severity = Severity.ERROR,
            message = header ?: "syntax error",
            code = "SyntaxError"
          )
      )
    }
    path = null
    header = null
    caretReported = false
    return result
  }

  companion object {
    private val warningPattern = Regex("^(?:ruby: )?(\\S.*?):(\\d+): warning: (.+)$")
    private val rubySyntaxPattern = Regex("^ruby: (\\S.*?):(\\d+): (syntax errors? found.*)$")
    private val syntaxErrorPattern = Regex("^(?:ruby: )?(\\S.*?):(\\d+): (syntax error,? .+)$")
    private val sourceLinePattern = Regex("^>\\s*(\\d+) \\|.*$")
    private val caretPattern = Regex("^\\s*(\\|) *(\\^)~* (.+)$")
  }
}
