/*
 * Runs GenericDiagnosticParser over a C++ log and passes the result to
 * TemplateErrorDistiller.distill. The test checks that each head collects the notes after it and
 * is re-anchored out of library headers into first-party code.
 */
package diagnostic.parse

import com.altatix.diagnostic.cpp.DistilledTemplateError
import com.altatix.diagnostic.cpp.TemplateNote
import kotlin.test.Test
import kotlin.test.assertEquals

class TemplateErrorDistillerTest {
    @Test
    fun `heads with their notes, re-anchored out of library headers`() {
        // The note before any head is dropped. The trailing warning becomes its own entry with no
        // notes.
        val diagnostics = parseLines(
            GenericDiagnosticParser(),
            """
            src/x.cpp:1:1: note: stray note without a head
            In file included from src/main.cpp:1:
            /usr/include/c++/13/bits/stl_vector.h:100:5: error: no matching function for call to 'foo'
            /usr/include/c++/13/bits/stl_vector.h:90:3: note: candidate function not viable: no known conversion
            src/main.cpp:12:7: note: in instantiation of member function requested here
            src/other.cpp:5:1: warning: unused variable 'x' [-Wunused-variable]
            """.trimIndent() + "\n",
        )
        val notes = listOf(
            TemplateNote("/usr/include/c++/13/bits/stl_vector.h", 90, 3, "candidate function not viable: no known conversion", true),
            TemplateNote("src/main.cpp", 12, 7, "in instantiation of member function requested here", false),
        )
        // The error raised inside stl_vector.h moves to src/main.cpp:12:7, the first note outside
        // the library. The library `candidate ... not viable` note becomes selectedMessage, and
        // libraryNoteCount is 1. The warning keeps its own place and code, with a null selection.
        assertEquals(
            listOf(
                DistilledTemplateError("src/main.cpp", 12, 7, "no matching function for call to 'foo'", null, notes[0].message, 1, notes),
                DistilledTemplateError("src/other.cpp", 5, 1, "unused variable 'x'", "-Wunused-variable", null, 0, emptyList()),
            ),
            TemplateErrorDistiller.distill(diagnostics),
        )
    }
}
