/*
 * Feeds a mixed javac and Maven log through JavacReader, by way of parseLines, and checks the
 * exact diagnostics it yields.
 */
package com.altatix.diagnostic.reader

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity.ERROR
import com.altatix.diagnostic.Severity.WARNING
import diagnostic.parse.parseLines
import kotlin.test.Test
import kotlin.test.assertEquals

class JavacReaderTest {
    @Test
    fun `javac blocks with and without a caret, and Maven lines`() {
        // The Foo caret sits under `x` at column 17, so the column comes from the caret. Bar has
        // no caret line, so its column is null. The indented symbol and location lines join the
        // message trimmed, and the echoed source line does not. `[INFO]` and `1 error` give
        // nothing. Maven's `[line,col]` form is read too.
        val log = """
            [INFO] Compiling 2 source files
            src/Foo.java:12: error: cannot find symbol
                    int y = x + 1;
                            ^
              symbol:   variable x
              location: class Foo
            src/Bar.java:3: warning: [deprecation] old() has been deprecated
                    old();
              location: class Bar
            1 error
            [ERROR] /p/Baz.java:[4,9] incompatible types
        """.trimIndent() + "\n"
        assertEquals(
            listOf(
                Diagnostic("src/Foo.java", 12, 17, ERROR, "cannot find symbol\nsymbol:   variable x\nlocation: class Foo"),
                Diagnostic("src/Bar.java", 3, null, WARNING, "[deprecation] old() has been deprecated\nlocation: class Bar"),
                Diagnostic("/p/Baz.java", 4, 9, ERROR, "incompatible types"),
            ),
            parseLines(JavacReader(), log),
        )
    }
}
