/*
 * Tests how CompilerOutputParser handles the stream around a source: terminal escapes, chunk
 * boundaries, carriage returns, diagnostics held until flush, merged sources and capped messages.
 * The parseLines helper, which feeds text and then flushes, is also used by the other parser
 * tests.
 */
package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity
import kotlin.test.Test
import kotlin.test.assertEquals

/** Feeds [text] through [CompilerOutputParser] as a caller does, and flushes it. */
internal fun parseLines(source: DiagnosticSource, text: String): List<Diagnostic> =
    CompilerOutputParser(source).let { it.feed(text) + it.flush() }

class StreamingTest {
    @Test
    fun `a coloured line gives the same diagnostic as the plain line`() {
        val plain = "a.c:1:2: error: red [-Wfoo]\n"
        val esc = "\u001B"
        // The coloured line mixes SGR colour codes, an erase-line code, an OSC 8 hyperlink ended
        // by both ST and BEL, and a charset select. All of them must be removed to give the plain
        // line's diagnostic.
        val coloured = "$esc[1ma.c:1:2: $esc[K$esc[31merror$esc[0m: $esc]8;;file:///a.c${esc}\\red$esc]8;;\u0007 [$esc(B-Wfoo]$esc[0m\n"
        val expected = Diagnostic("a.c", 1, 2, Severity.ERROR, "red", "-Wfoo")
        assertEquals(listOf(expected), parseLines(GenericDiagnosticParser(), plain))
        assertEquals(listOf(expected), parseLines(GenericDiagnosticParser(), coloured))
    }

    @Test
    fun `partial lines, carriage-return redraws and held diagnostics`() {
        val parser = CompilerOutputParser(GoDiagnosticParser())
        // Text before `\r` is treated as a redrawn progress line and dropped. `main.go:3:` has no
        // newline yet, so it stays buffered and joins the next chunk.
        assertEquals(emptyList(), parser.feed("building 50%\rmain.go:3:"))
        // The diagnostic and its continuation are complete, yet nothing comes out, because the Go
        // source holds the diagnostic until flush. The `\r\n` endings are read as plain newlines.
        assertEquals(emptyList(), parser.feed("7: undefined: x\r\n\tcontext line\r\n"))
        val flushed = parser.flush()
        // Column 7 is whole across the chunk split, and the tab-indented context line joins the
        // message without its tab.
        assertEquals(listOf(Diagnostic("main.go", 3, 7, Severity.ERROR, "undefined: x\ncontext line")), flushed)
        // A last line without its newline is parsed on flush, ahead of the source's held ones.
        val tail = CompilerOutputParser(ClangDiagnosticParser())
        assertEquals(listOf(3), (tail.feed("noise\nx.c:3:1: warning: w") + tail.flush()).map { it.line })
    }

    @Test
    fun `merged sources each see every line and are flushed in order`() {
        val merged = DiagnosticMerger.merge(TypeScriptDiagnosticParser(), NoteAwareParser())
        val out = parseLines(merged, "src/a.ts(2,3): error TS2304: Cannot find name 'x'.\nb.c:4: warning: unused\nnoise\n")
        // The TypeScript line goes to the first source and `b.c` to the second, the noise line
        // gives nothing, and results keep input order.
        assertEquals(listOf("src/a.ts" to "TS2304", "b.c" to null), out.map { it.path to it.code })
    }

    @Test
    fun `a long continuation is capped with a summary line`() {
        // 203 continuation lines push the message past its cap.
        val text = "g.go:1:1: bad\n" + (1..203).joinToString("") { "\tctx $it\n" }
        val lines = parseLines(GoDiagnosticParser(), text).single().message.lines()
        // 202 lines are the head, the first 200 continuations and one summary line, which counts
        // the 3 dropped lines.
        assertEquals(202, lines.size)
        assertEquals("ctx 200", lines[200])
        assertEquals("(3 more lines are in the build's log)", lines.last())
    }
}
