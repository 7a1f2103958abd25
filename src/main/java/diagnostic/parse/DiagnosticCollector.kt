package diagnostic.parse

import com.altatix.diagnostic.Diagnostic

/**
 * Groups the lines that follow a diagnostic into its message. Starting a new diagnostic flushes
 * the previous one.
 */
internal class DiagnosticCollector {
    private var pending: Diagnostic? = null
    private val bufferedLines = mutableListOf<String>()
    private var dropped = 0

    /** True while a diagnostic is being collected. */
    fun hasPending(): Boolean = pending != null

    /** Flushes the current diagnostic and returns it, then makes [diagnostic] the pending one. */
    fun start(diagnostic: Diagnostic): List<Diagnostic> {
        val flushed = flush()
        pending = diagnostic
        return flushed
    }

    /**
     * Appends one line to the pending diagnostic's message. Continuations are capped so one noisy
     * diagnostic can't grow large; the overflow is counted into a summary line rather than silently lost.
     */
    fun addLine(line: String) {
        if (pending == null) return
        when {
            bufferedLines.size < MAX_CONTINUATION_LINES -> bufferedLines.add(line)
            else -> dropped++
        }
    }

    /** Rewrites the pending diagnostic in place. */
    fun updatePending(transform: (Diagnostic) -> Diagnostic) {
        pending = pending?.let(transform)
    }

    fun flush(): List<Diagnostic> {
        val diagnostic = pending ?: return emptyList()
        val lines = when {
            dropped > 0 -> bufferedLines + "($dropped more lines are in the build's log)"
            else -> bufferedLines.toList()
        }
        pending = null
        bufferedLines.clear()
        dropped = 0
        return listOf(
            when {
                lines.isEmpty() -> diagnostic
                else -> diagnostic.copy(message = (listOf(diagnostic.message) + lines).joinToString("\n"))
            },
        )
    }

    private companion object {
        // Maximum number of continuation lines kept per diagnostic.
        const val MAX_CONTINUATION_LINES = 200
    }
}
