/*
 * Runs each single-format parser over a short log and compares the exact list of Diagnostics it
 * yields. Across the tests this fixes which lines each parser claims, how continuation lines join
 * a message, how severities and codes are mapped, and which summary or progress lines are dropped.
 */
package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity.ERROR
import com.altatix.diagnostic.Severity.INFO
import com.altatix.diagnostic.Severity.WARNING
import kotlin.test.Test
import kotlin.test.assertEquals

class LineParsersTest {
    /**
     * trimIndent removes the raw string's margin, and the added newline completes the last line
     * before flush. assertEquals compares lists, so the expected order matters.
     */
    private fun check(source: DiagnosticSource, text: String, vararg expected: Diagnostic) =
        assertEquals(expected.toList(), parseLines(source, text.trimIndent() + "\n"))

    /**
     * A note at the error's exact path, line and column folds into the error's message after a
     * newline. `[rule-x]` becomes the code, and the make line gives nothing. Without a column, the
     * parser fills in 1. A note on a different line stays a separate INFO diagnostic.
     */
    @Test
    fun noteAware() = check(
        NoteAwareParser(),
        """
        src/a.c:3:5: error: bad thing [rule-x]
        src/a.c:3:5: note: because
        make: *** [all] Error 1
        src/b.c:7: warning: meh
        src/b.c:9: note: elsewhere
        """,
        Diagnostic("src/a.c", 3, 5, ERROR, "bad thing\nbecause", "rule-x"),
        Diagnostic("src/b.c", 7, 1, WARNING, "meh"),
        Diagnostic("src/b.c", 9, 1, INFO, "elsewhere"),
    )

    /**
     * The `In file included from` line gives nothing, and `fatal error` maps to ERROR. The
     * `[-W...]` tag moves into the code. Unlike NoteAwareParser, this parser keeps the note at the
     * warning's own position as its own INFO diagnostic.
     */
    @Test
    fun generic() = check(
        GenericDiagnosticParser(),
        """
        In file included from x.cpp:1:
        x.cpp:10:4: fatal error: 'y.h' file not found
        x.cpp:2:1: warning: unused variable 'v' [-Wunused-variable]
        x.cpp:2:1: note: declared here
        """,
        Diagnostic("x.cpp", 10, 4, ERROR, "'y.h' file not found"),
        Diagnostic("x.cpp", 2, 1, WARNING, "unused variable 'v'", "-Wunused-variable"),
        Diagnostic("x.cpp", 2, 1, INFO, "declared here"),
    )

    /**
     * `error[E0308]` yields the code E0308, the gutter line with carets gives nothing, and `help`
     * maps to INFO.
     */
    @Test
    fun clang() = check(
        ClangDiagnosticParser(),
        """
        src/main.rs:4:5: error[E0308]: mismatched types
           |     ^^^ expected u32
        src/main.rs:4:5: help: try a conversion
        """,
        Diagnostic("src/main.rs", 4, 5, ERROR, "mismatched types", "E0308"),
        Diagnostic("src/main.rs", 4, 5, INFO, "try a conversion"),
    )

    /**
     * The `# package` header and `ok` give nothing, and a line with no severity word is an ERROR.
     * The `vet:` prefix is stripped, and the missing column stays null. The tab-indented line
     * joins the message without its tab.
     */
    @Test
    fun go() = check(
        GoDiagnosticParser(),
        """
        # example.com/m
        ./main.go:5:2: undefined: foo
        vet: ./x.go:7: Printf call has arguments but no formatting directives
        	have (string, int)
        ok
        """,
        Diagnostic("./main.go", 5, 2, ERROR, "undefined: foo"),
        Diagnostic("./x.go", 7, null, ERROR, "Printf call has arguments but no formatting directives\nhave (string, int)"),
    )

    /**
     * For the ParseError block, the location comes from the `# Error @` line and the message from
     * the text after the `└ ──` pointer. For LoadError, the message follows the second prefix, the
     * code is the exception name, and the location comes from `in expression starting at`, with a
     * null column. A lone `# Warning @` gets the default message `Syntax error`.
     */
    @Test
    fun julia() = check(
        JuliaDiagnosticParser(),
        """
        ERROR: ParseError:
        # Error @ /tmp/a.jl:1:5
        x = (1 +
        #   └ ── Expected `)`
        ERROR: LoadError: UndefVarError: `y` not defined
        Stacktrace:
        in expression starting at /tmp/b.jl:3
        # Warning @ /tmp/c.jl:2:1
        """,
        Diagnostic("/tmp/a.jl", 1, 5, ERROR, "Expected `)`", "ParseError"),
        Diagnostic("/tmp/b.jl", 3, null, ERROR, "UndefVarError: `y` not defined", "UndefVarError"),
        Diagnostic("/tmp/c.jl", 2, 1, WARNING, "Syntax error", "ParseError"),
    )

    @Test
    fun kotlin() = check(
        KotlinDiagnosticParser(),
        """
        w: file:///my%20repo/a.kt:3:17 Parameter 'x' is never used
        BUILD FAILED
        e: src/b.kt: (4, 2): Unresolved reference: y
        i: c.kt:1:1 note
        """,
        Diagnostic("/my repo/a.kt", 3, 17, WARNING, "Parameter 'x' is never used"),
        Diagnostic("src/b.kt", 4, 2, ERROR, "Unresolved reference: y"),
        Diagnostic("c.kt", 1, 1, INFO, "note"),
    )

    /**
     * `style` maps to WARNING, and the bracketed linter name moves from the message into the code.
     * With no bracket, the severity word `error` becomes the code. The summary line gives nothing.
     */
    @Test
    fun lintr() = check(
        LintrParser(),
        """
        R/a.R:3:5: style: [object_name_linter] Use snake_case.
        ── Lint summary
        R/b.R:1:1: error: unexpected symbol
        """,
        Diagnostic("R/a.R", 3, 5, WARNING, "Use snake_case.", "object_name_linter"),
        Diagnostic("R/b.R", 1, 1, ERROR, "unexpected symbol", "error"),
    )

    /**
     * The column range `1-5` gives column 1 and the end at 11:5, and the parenthesised W113
     * becomes the code. The Checking header gives nothing. The `luac5.4:` line gets the code
     * `luac`, has no column, and counts as ERROR.
     */
    @Test
    fun lua() = check(
        LuaDiagnosticParser(),
        """
        Checking src/a.lua                               1 warning
            src/a.lua:11:1-5: (W113) accessing undefined variable 'x'
        luac5.4: b.lua:3: '=' expected near 'end'
        """,
        Diagnostic("src/a.lua", 11, 1, WARNING, "accessing undefined variable 'x'", "W113", 11, 5),
        Diagnostic("b.lua", 3, null, ERROR, "'=' expected near 'end'", "luac"),
    )

    @Test
    fun msBuild() = check(
        MsBuildParser(),
        """
        src/App.cs(12,5): error CS1002: ; expected [/x/App.csproj]
        Build FAILED.
        src/App.cs(12,5): error CS1002: ; expected [/x/App.csproj]
        src/App.cs(3,1,3,9): warning CS0168: unused
        /x/App.csproj : error MSB4025: The project file could not be loaded.
        CSC : warning CS2008: No source files specified.
        """,
        Diagnostic("src/App.cs", 12, 5, ERROR, "; expected", "CS1002"),
        Diagnostic("src/App.cs", 3, 1, WARNING, "unused", "CS0168", 3, 9),
        Diagnostic("/x/App.csproj", 1, null, ERROR, "The project file could not be loaded.", "MSB4025"),
        Diagnostic(null, 1, null, WARNING, "No source files specified.", "CS2008"),
    )

    /**
     * The `PHP ` prefix is dropped, the error type becomes the code, and `Stack trace:` gives
     * nothing.
     */
    @Test
    fun phpErrors() = check(
        PhpErrorParser(),
        """
        PHP Parse error:  syntax error, unexpected '}' in /app/a.php on line 12
        Stack trace:
        Warning: Undefined variable ${'$'}x in /app/b.php on line 3
        """,
        Diagnostic("/app/a.php", 12, null, ERROR, "syntax error, unexpected '}'", "Parse error"),
        Diagnostic("/app/b.php", 3, null, WARNING, "Undefined variable ${'$'}x", "Warning"),
    )

    @Test
    fun phpstan() = check(
        PhpstanParser(),
        """
        /app/src/Foo.php:10:Call to undefined method Foo::bar().
        [ERROR] Found 2 errors
        ?:?:No files found to analyse.
        """,
        Diagnostic("/app/src/Foo.php", 10, null, ERROR, "Call to undefined method Foo::bar().", "phpstan"),
        Diagnostic(null, 1, null, ERROR, "No files found to analyse.", "phpstan"),
    )

    /**
     * With downgradeErrors, an error carrying a rule becomes a WARNING unless the rule is
     * reportMissingImports. An error with no rule stays ERROR with a null code. The indented
     * continuation joins with its two-space indent, and its parenthesised rule moves to the code.
     * The bare path header and the summary give nothing.
     */
    @Test
    fun pyrightDowngradesAllButKeptRules() = check(
        PyrightParser(downgradeErrors = true),
        """
        /repo/a.py
          /repo/a.py:3:4 - error: Cannot access attribute "foo"
              Attribute "foo" is unknown (reportAttributeAccessIssue)
          /repo/a.py:5:1 - error: Import "x" could not be resolved (reportMissingImports)
          /repo/a.py:7:2 - error: no rule
        1 error, 0 warnings
        """,
        Diagnostic("/repo/a.py", 3, 4, WARNING, "Cannot access attribute \"foo\"\n  Attribute \"foo\" is unknown", "reportAttributeAccessIssue"),
        Diagnostic("/repo/a.py", 5, 1, ERROR, "Import \"x\" could not be resolved", "reportMissingImports"),
        Diagnostic("/repo/a.py", 7, 2, ERROR, "no rule"),
    )

    /**
     * An exception takes the last `File` frame before it, so lib.py:4 wins over main.py:10. A
     * dotted exception name stays whole as the code. KeyError has no new frame since the previous
     * exception, so it gives nothing. The `path:line: XWarning:` form yields a WARNING.
     */
    @Test
    fun pythonTraceback() = check(
        PythonTracebackParser(),
        """
        Traceback (most recent call last):
          File "/app/main.py", line 10, in <module>
            run()
          File "/app/lib.py", line 4, in run
            raise ValueError("bad")
        ValueError: bad
          File "/app/net.py", line 8, in get
        requests.exceptions.ConnectionError: refused
        KeyError: 'no frame before me'
        /app/x.py:7: DeprecationWarning: old api
        """,
        Diagnostic("/app/lib.py", 4, null, ERROR, "bad", "ValueError"),
        Diagnostic("/app/net.py", 8, null, ERROR, "refused", "requests.exceptions.ConnectionError"),
        Diagnostic("/app/x.py", 7, null, WARNING, "old api", "DeprecationWarning"),
    )

    /**
     * For b.rb, the line comes from the `> 65 |` source line and the message from after the
     * carets, with column 1. c.rb has no such block, so its header line and text stand. The
     * classic `syntax error,` form also gets the code SyntaxError.
     */
    @Test
    fun ruby() = check(
        RubyDiagnosticParser(),
        """
        a.rb:31: warning: mismatched indentations at 'end' with 'if' at 29
        ruby: b.rb:60: syntax errors found
        > 65 | end
             | ^~~ unexpected 'end'

        ruby: c.rb:9: syntax errors found
        d.rb:2: syntax error, unexpected end-of-input
        """,
        Diagnostic("a.rb", 31, null, WARNING, "mismatched indentations at 'end' with 'if' at 29", "warning"),
        Diagnostic("b.rb", 65, 1, ERROR, "unexpected 'end'", "SyntaxError"),
        Diagnostic("c.rb", 9, null, ERROR, "syntax errors found", "SyntaxError"),
        Diagnostic("d.rb", 2, null, ERROR, "syntax error, unexpected end-of-input", "SyntaxError"),
    )

    /**
     * The Scala 3 block takes its code and location from the header, and its message joins the
     * Found and Required lines with a space, leaving out the source and caret lines. The Scala 2
     * warning joins only its `found` line, with the code `scalac`. `[info]` lines and `one error
     * found` give nothing.
     */
    @Test
    fun scala() = check(
        ScalaDiagnosticParser(),
        """
        [info] compiling 2 Scala sources
        [error] -- [E007] Type Mismatch Error: src/Main.scala:12:20 ------
        [error] 12 |  val count: Int = "text"
        [error]    |                   ^^^^^^
        [error]    |                   Found:    ("text" : String)
        [error]    |                   Required: Int
        [error]    |
        [warn] src/A.scala:5:3: type mismatch;
        [warn]  found   : String
        [warn]   val x: Int = "a"
        [warn]           ^
        [error] src/B.scala:1:1: not found: value y
        [error] one error found
        """,
        Diagnostic("src/Main.scala", 12, 20, ERROR, "Found:    (\"text\" : String) Required: Int", "E007"),
        Diagnostic("src/A.scala", 5, 3, WARNING, "type mismatch; found   : String", "scalac"),
        Diagnostic("src/B.scala", 1, 1, ERROR, "not found: value y", "scalac"),
    )

    @Test
    fun typeScript() = check(
        TypeScriptDiagnosticParser(),
        """
        src/a.ts(10,5): error TS2304: Cannot find name 'foo'.
          Did you mean 'bar'?
        error TS5023: Unknown compiler option 'x'.
        Found 2 errors.
        """,
        Diagnostic("src/a.ts", 10, 5, ERROR, "Cannot find name 'foo'.\n  Did you mean 'bar'?", "TS2304"),
        Diagnostic(null, 1, null, ERROR, "Unknown compiler option 'x'.", "TS5023"),
    )
}
