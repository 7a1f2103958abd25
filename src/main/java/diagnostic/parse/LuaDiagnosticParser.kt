/*
 * Recognizes single lines from luacheck and from the lua or luac interpreters, returning at most
 * one Diagnostic per line. No state is kept between calls, so getAllDiagnostics has nothing left
 * to return.
 */
package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/** luacheck, lua and luac syntax issues. */
class LuaDiagnosticParser : DiagnosticSource {
    override fun diagnosticsFor(text: String): List<Diagnostic> {
        // luacheck:
        // path.lua:11:1-5: (W113) accessing undefined variable 'x'
        val luacheck = luacheckPattern.matchEntire(text)
        if (luacheck != null) {
            // A luacheck range such as 11:1-5 gives column 1, endColumn 5 and endLine 11; without
            // a range, both end fields stay null. The code joins kind and number, e.g. W113, and
            // only kind E selects ERROR.
            val (path, line, column, endColumn, kind, number, message) = luacheck.destructured
            return listOf(
                Diagnostic(
                    path = path,
                    line = line.toInt(),
                    column = column.toInt(),
                    severity = if (kind == "E") Severity.ERROR else Severity.WARNING,
                    message = message.trim(),
                    code = kind + number,
                    endLine = if (endColumn.toIntOrNull() != null) line.toInt() else null,
                    endColumn = endColumn.toIntOrNull()
                )
            )
        }

        // lua and luac errors:
        // luac5.4: path.lua:3: '=' expected near 'end'
        val luac = luacPattern.matchEntire(text)
        if (luac != null) {
            val (path, line, message) = luac.destructured
            return listOf(
                Diagnostic(
                    path = path,
                    line = line.toInt(),
                    column = null,
                    severity = Severity.ERROR,
                    message = message.trim(),
                    code = "luac"
                )
            )
        }

        return emptyList()
    }

    override fun getAllDiagnostics(): List<Diagnostic> = emptyList()

    companion object {
        // Leading whitespace is allowed, and .rockspec paths are accepted as well as .lua.
        private val luacheckPattern = Regex("""^\s*(\S.*?\.(?:lua|rockspec)):(\d+):(\d+)(?:-(\d+))?: \(([EW])(\d+)\) (.+)$""")
        // The interpreter prefix may carry a directory and a version, so both "/usr/bin/lua5.1:"
        // and "luac5.4:" match. Only .lua paths are accepted, and no column is captured.
        private val luacPattern = Regex("""^(?:\S*/)?(?:luac|lua)[\d.]*: (\S.*?\.lua):(\d+): (.+)$""")
    }
}
