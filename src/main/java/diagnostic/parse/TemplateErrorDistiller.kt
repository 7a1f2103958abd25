package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity
import com.altatix.diagnostic.cpp.DistilledTemplateError
import com.altatix.diagnostic.cpp.TemplateNote

/**
 * Folds the flat [Diagnostic] stream into one [DistilledTemplateError] per
 * non-INFO head, together with the INFO `note:` diagnostics that follow it.
 *
 * When the head sits in a standard-library / toolchain path, the error is
 * anchored at the last first-party note instead, if there is one.
 */
object TemplateErrorDistiller {

  fun distill(diagnostics: List<Diagnostic>): List<DistilledTemplateError> {
    val errors = mutableListOf<DistilledTemplateError>()
    var i = 0
    while (i < diagnostics.size) {
      val head = diagnostics[i]
      // INFO diagnostics with no preceding head are dropped.
      if (head.severity == Severity.INFO) {
        i++
        continue
      }
      // Fold this head together with its `note:` continuations (INFO diagnostics).
      val notes = mutableListOf<TemplateNote>()
      var j = i + 1
      while (j < diagnostics.size && diagnostics[j].severity == Severity.INFO) {
        val note = diagnostics[j]
        // A missing path becomes "", which matches no system pattern, so the note counts as
        // first-party.
        val notePath = note.path ?: ""
        notes += TemplateNote(
          path = notePath,
          line = note.line,
          column = note.column ?: 1,
          message = note.message,
          library = isSystemPath(notePath),
        )
        j++
      }

      val headPath = head.path ?: ""
      // A head inside a system path is re-anchored at the last first-party note.
      val boundary: TemplateNote? =
        if (isSystemPath(headPath)) notes.lastOrNull { !it.library } else null

      val selectedMessage = pickMessage(notes)
      // A boundary column is never null, since notes default it to 1.
      errors += DistilledTemplateError(
        boundary?.path ?: headPath,
        boundary?.line ?: head.line,
        boundary?.column ?: head.column ?: 1,
        head.message,
        head.code,
        selectedMessage,
        notes.count { it.library },
        notes,
      )
      // Resume at the first diagnostic after this head's notes.
      i = j
    }
    return errors
  }

  // ---- helpers -------------------------------------------------------------

  /** Paths the filter treats as standard library / toolchain. */
  private val systemPathPattern = Regex(
    "(" +
      "^/usr/" +
      "|^/Library/" +             // macOS framework headers
      "|^/Applications/Xcode" +   // Xcode-resident headers
      "|^/opt/homebrew/" +        // Homebrew toolchain
      "|/include/c\\+\\+/" +      // system C++ stdlib dir
      "|/__[a-z]+/" +
      "|/lib/gcc/" +              // GCC stdlib internals
      "|/bits/" +
      ")"
    ,
  )

  /** Note texts preferred when picking the message that explains the failure. */
  private val messageHints = listOf(
    "does not satisfy",
    "evaluated to false",
    "constraints not satisfied",
    "candidate function not viable:",
    "no viable conversion",
    "cannot convert",
  )

  /**
   * First note matching a hint (in hint order), else the first first-party
   * note, else the first note at all.
   */
  private fun pickMessage(notes: List<TemplateNote>): String? {
    for (hint in messageHints) {
      // Hint order outranks note order, so a later "does not satisfy" note beats an earlier
      // "cannot convert" one.
      notes.firstOrNull { it.message.contains(hint, ignoreCase = true) }
        ?.let { return it.message }
    }
    notes.firstOrNull { !it.library }?.message?.let { return it }
    return notes.firstOrNull()?.message
  }

  /**
   * Unanchored alternatives match anywhere, so a first-party path such as "/src/bits/x.h" counts
   * as system.
   */
  private fun isSystemPath(path: String): Boolean = systemPathPattern.containsMatchIn(path)
}
