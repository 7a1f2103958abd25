package example

import com.altatix.diagnostic.reader.JavacReader
import diagnostic.parse.CompilerOutputParser
import diagnostic.parse.DiagnosticMerger
import diagnostic.parse.GenericDiagnosticParser
import diagnostic.parse.TypeScriptDiagnosticParser

/** Reads a build log from standard input and prints each diagnostic in it on a line of its own. */
fun main() {
    val parser = CompilerOutputParser(
        DiagnosticMerger.merge(GenericDiagnosticParser(), TypeScriptDiagnosticParser(), JavacReader()),
    )
    val diagnostics = generateSequence(::readLine).flatMap { parser.feed(it + "\n") }.toList() + parser.flush()
    for (d in diagnostics) {
        println("${d.path}:${d.line}:${d.column ?: "-"} ${d.severity} ${d.code ?: "-"} ${d.message.replace("\n", " / ")}")
    }
}
