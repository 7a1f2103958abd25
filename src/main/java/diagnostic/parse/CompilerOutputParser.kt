package diagnostic.parse

import com.altatix.diagnostic.Diagnostic

/**
 * Streams a compiler's output, splitting it into complete lines and yielding
 * [Diagnostic]s parsed from each finished line. Strips ANSI escapes and
 * buffers a trailing partial line until its newline arrives.
 */
public class CompilerOutputParser(private val source: DiagnosticSource) {

    private val buffer = StringBuilder()

    /**
     * Feed a chunk of output and get back any diagnostics that became
     * complete as a result. A trailing partial line is held in [buffer]
     * until its newline arrives.
     */
    public fun feed(text: String): List<Diagnostic> {
        val result = mutableListOf<Diagnostic>()
        var index = 0
        while (true) {
            val newlineIndex = text.indexOf('\n', startIndex = index)
            if (newlineIndex < 0) break
            // The newline itself is not buffered, so a CRLF line reaches drainBuffer ending in
            // `\r`.
            buffer.append(text, index, newlineIndex)
            result += drainBuffer()
            index = newlineIndex + 1
        }
        buffer.append(text, index, text.length)
        // Checked only after the remainder is appended. Once the buffer is dropped, the next
        // newline yields just the tail of that line.
        if (buffer.length > MAX_PARTIAL_BYTES) {
            // No newline for too long: drop what we have.
            buffer.setLength(0)
        }
        return result
    }

    /**
     * End of stream: parse whatever is left in the buffer as a final line and
     * return any diagnostics yielded plus all diagnostics held by the source.
     */
    public fun flush(): List<Diagnostic> {
        // An empty buffer is not parsed. Its diagnostics come before the source's full set.
        val pending = if (buffer.isNotEmpty()) drainBuffer() else emptyList()
        return pending + source.getAllDiagnostics()
    }

    private fun drainBuffer(): List<Diagnostic> {
        val stripped = AnsiStripper.stripAnsi(buffer.toString())
        buffer.setLength(0)
        // A line can hold earlier redraws glued with bare `\r` (e.g. progress
        // frames). Keep only the final `\r` segment.
        val trimmed = stripped.trimEnd('\r')
        // For example, "50%\r100%\r" trims to "50%\r100%" and yields "100%".
        val segment = trimmed.lastIndexOf('\r').let { if (it < 0) trimmed else trimmed.substring(it + 1) }
        return source.diagnosticsFor(segment)
    }

    private companion object {
        /** Cap on the unterminated-line buffer to avoid unbounded growth on
         *  output without any newlines. */
        const val MAX_PARTIAL_BYTES: Int = 1 shl 20  // 1 MiB
    }
}
