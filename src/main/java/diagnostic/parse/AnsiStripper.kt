package diagnostic.parse

/**
 * Removes escape sequences from text; text without an ESC character is returned unchanged.
 */
internal object AnsiStripper {
    private val ansiEscapeRegex = Regex("""\x1B(?:\[[0-?]*[ -/]*[@-~]|\][^\x07\x1B]*(?:\x07|\x1B\\)|[ -/]*[0-~])""")

    fun stripAnsi(input: String): String {
        if (!input.contains('\u001B')) return input
        return ansiEscapeRegex.replace(input, "")
    }
}
