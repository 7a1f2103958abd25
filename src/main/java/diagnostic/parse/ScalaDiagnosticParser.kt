package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/**
 * Stateful parser for Scala compiler output with a bracketed log-level prefix such as `[error]`,
 * supporting both plain `path:LINE:COL: <message>` lines and the Scala 3 "banner + code excerpt"
 * format.
 *
 * The interesting case is a banner diagnostic like:
 *
 * ```
 * [error] -- [E007] Type Mismatch Error: src/Main.scala:12:20 ------------------
 * [error] 12 |  val count: Int = "text"
 * [error]    |                   ^^^^^^
 * [error]    |                   Found:    ("text" : String)
 * [error]    |                   Required: Int
 * ```
 *
 * Such a block arrives over several calls and cannot be observed as a whole unless the parser
 * remembers what it has seen. That is why this parser is stateful: the pending diagnostic is
 * emitted once a line ends the block, and [diagnosticsFor] returns at most one [Diagnostic] per
 * incoming [line], just like the other parsers in this module.
 */
class ScalaDiagnosticParser : DiagnosticSource {
  private var pending: PendingDiagnostic? = null

  override fun diagnosticsFor(line: String): List<Diagnostic> {
    // Strip a bracketed log-level prefix (like `[error] ` or `[1] [warn] `) and remember its level.
    val stripped = bracketPrefixPattern.find(line)?.let { line.substring(it.range.last + 1) } ?: line
    // The prefix is matched again for its level; null means the line carried no bracket tag.
    val level = bracketPrefixPattern.find(line)?.groupValues?.get(1)

    // Banners are tried before plain locations; a new diagnostic flushes the previous one.
    scalaHeaderPattern.matchEntire(stripped)?.let { match ->
      val (description, path, lineNo, col) = match.destructured
      val previous = flushPending()
      pending = PendingDiagnostic(path, lineNo.toInt(), col.toInt(), severityOf(level, description), description.trim(), sourceBlock = true)
      return previous
    }

    locationPattern.matchEntire(stripped)?.let { match ->
      val (path, lineNo, col, message) = match.destructured
      val previous = flushPending()
      pending = PendingDiagnostic(path, lineNo.toInt(), col.toInt(), severityOf(level, null), message.trim(), sourceBlock = false)
      return previous
    }

    val current = pending ?: return emptyList()
    // Untagged lines and build summaries, even tagged ones like `[error] one error found`, end the
    // block.
    if (level == null || summaryPattern.containsMatchIn(stripped)) {
      // Not a continuation line. Emit the pending diagnostic and discard the current line.
      return flushPending()
    }

    if (current.sourceBlock) {
      // In a banner block, a line without a gutter bar ends the diagnostic.
      val snippet = sourceLinePattern.matchEntire(stripped) ?: return flushPending()
      val (lineNumber, code) = snippet.destructured
      // Excerpt lines carry a line number; caret and message lines leave it blank.
      if (lineNumber.isBlank()) {
        when {
          // A blank gutter line ends the block only once message lines were collected; earlier
          // ones are skipped.
          code.isBlank() -> if (current.extraLines.isNotEmpty()) return flushPending()
          // Only lines after the caret row count as message text; excerpt lines are dropped.
          caretPattern.matches(code) -> current.caretSeen = true
          current.caretSeen -> current.extraLines += code.trim()
        }
      }
    } else {
      when {
        // In the plain form a caret line closes the diagnostic; indented lines not starting with a
        // listed keyword are ignored.
        caretPattern.matches(stripped) -> return flushPending()
        continuationPattern.matches(stripped) -> current.extraLines += stripped.trim()
      }
    }
    return emptyList()
  }

  override fun getAllDiagnostics(): List<Diagnostic> = flushPending()

  private fun flushPending(): List<Diagnostic> {
    val current = pending
    pending = null
    if (current == null) return emptyList()

    val message =
      if (current.sourceBlock) {
        // For the example banner this gives `Found:    ("text" : String) Required: Int`; the
        // description is used only when no message line came.
        current.extraLines.joinToString(" ").ifEmpty { current.message }
      } else {
        (listOf(current.message) + current.extraLines).joinToString(" ")
      }
    return listOf(
        Diagnostic(current.path, current.line, current.column, current.severity, message, current.code)
    )
  }

  /** Warning when the tag is `[warn]` or the description mentions `Warning`; error otherwise. */
  private fun severityOf(level: String?, description: String?): Severity = when {
    level == "warn" || description?.contains("Warning") == true -> Severity.WARNING
    else -> Severity.ERROR
  }

  private class PendingDiagnostic(
    val path: String,
    val line: Int,
    val column: Int,
    val severity: Severity,
    val message: String,
    val sourceBlock: Boolean
  ) {
    val extraLines: MutableList<String> = mutableListOf()
    var caretSeen: Boolean = false
    /**
     * Recomputed from the message: `[E007] Type Mismatch Error` gives E007; without such a tag,
     * scalac.
     */
    val code: String
      get() = errorCodePattern.find(message)?.groupValues?.get(1) ?: "scalac"
  }

  companion object {
    private val bracketPrefixPattern = Regex("^(?:\\[\\d+]\\s*)?\\[(error|warn|info)]\\s?")
    private val scalaHeaderPattern =
      Regex("^-- (.*?): (\\S.*?\\.(?:scala|sc|sbt|mill|java)):(\\d+):(\\d+)\\s*-*\\s*$")
    private val locationPattern =
      Regex("^(\\S.*?\\.(?:scala|sc|sbt|mill|java)):(\\d+):(\\d+): (.+)$")
    private val sourceLinePattern = Regex("^\\s*(\\d*)\\s*\\|(.*)$")
    private val caretPattern = Regex("^\\s*\\^+\\s*$")
    private val continuationPattern = Regex("^\\s+(found|required|which expands to|both|and)\\b.*$")
    /**
     * Only the first and last alternatives are anchored; `Compilation failed` and `Total time:`
     * match anywhere in the line.
     */
    private val summaryPattern =
      Regex("^(\\d+|one|two|three|four) (errors?|warnings?) found|Compilation failed|Total time:|^\\(.*\\) ")
    private val errorCodePattern = Regex("\\[(E\\d+)]")
  }
}
