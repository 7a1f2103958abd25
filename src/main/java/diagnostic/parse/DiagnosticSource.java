package diagnostic.parse;

import com.altatix.diagnostic.Diagnostic;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Source of diagnostic data.
 */
public interface DiagnosticSource {

    /**
     * Returns the diagnostics for the given input.
     *
     * @param input the raw input string
     * @return a list of diagnostics
     */
    List<Diagnostic> diagnosticsFor(String input);

    /**
     * Returns all diagnostics without filtering; empty unless overridden.
     *
     * @return list of diagnostics
     */
    default List<Diagnostic> getAllDiagnostics() {
        // Kotlin's empty list is read-only, so callers that add to the result get
        // UnsupportedOperationException and must copy it first.
        return CollectionsKt.emptyList();
    }
}
