package diagnostic.parse

import com.altatix.diagnostic.Diagnostic

/**
 * Combines several [DiagnosticSource]s into one. A single-source `merge`
 * reduces to returning that source directly; otherwise the sources' results
 * are concatenated in order.
 */
object DiagnosticMerger {
    fun merge(vararg sources: DiagnosticSource): DiagnosticSource =
        if (sources.size == 1) sources[0] else MergedDiagnosticSource(sources)

    private class MergedDiagnosticSource(private val sources: Array<out DiagnosticSource>) : DiagnosticSource {
        override fun diagnosticsFor(input: String): List<Diagnostic> =
            sources.flatMap { it.diagnosticsFor(input) }

        override fun getAllDiagnostics(): List<Diagnostic> =
            sources.flatMap { it.getAllDiagnostics() }
    }
}
