package diagnostic.parse

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.Severity

/**
 * Parser for PHPStan linter diagnostics in the `raw` error format.
 *
 * Two line shapes are recognized:
 * - `/abs/path/File.php:10:Call to undefined method Foo::bar().` -- a located
 *   finding.
 * - `?:?:No files found to analyse.` -- an error that is not attached to a
 *   specific file/line. It is surfaced with no file and at line `1`.
 */
public class PhpstanParser : DiagnosticSource {

    override fun diagnosticsFor(text: String): List<Diagnostic> {
        // The located shape is tried first; a "?:?:" line is never read as located, even when its
        // message contains something like "x.php:3:".
        val located = phpstanLinePattern.matchEntire(text)
        if (located != null) {
            val (file, lineRaw, msg) = located.destructured
            return listOf(
                Diagnostic(
                    path = file,
                    line = lineRaw.toInt(),
                    column = null,
                    severity = Severity.ERROR,
                    message = msg.trim(),
                    code = "phpstan",
                ),
            )
        }
        val noFile = noFilePattern.matchEntire(text)
        if (noFile != null) {
            // The whole remainder after "?:?:" is the message.
            val msg = noFile.groupValues[1]
            return listOf(
                Diagnostic(
                    path = null,
                    line = 1,
                    column = null,
                    severity = Severity.ERROR,
                    message = msg.trim(),
                    code = "phpstan",
                ),
            )
        }
        // Any other line, blank ones included, produces nothing.
        return emptyList()
    }

    private companion object {
        // Lazy `.+?` anchored on `.php:` so the path ends at the first `.php:`.
        private val phpstanLinePattern = Regex("""^(?!\?:\?:)(\S.*?\.php):(\d+):(.+)$""")

        // A PHPStan-wide error with no file/line (e.g. "?:?:No files found to
        // analyse.").
        private val noFilePattern = Regex("""^\?:\?:(.+)$""")
    }
}
