package diagnostic.parse

import com.altatix.diagnostic.Diagnostic

/**
 * Turns the output of a tool, one line at a time, into [Diagnostic]s.
 */
public interface DiagnosticSource {

    /**
     * Translate one line of tool [text] into zero-or-more diagnostics.
     */
    public fun diagnosticsFor(text: String): List<Diagnostic>

    /**
     * Emit diagnostics the source accumulated but has not returned yet. The
     * caller flushes the source when the stream ends.
     */
    public fun getAllDiagnostics(): List<Diagnostic> = emptyList()
}
