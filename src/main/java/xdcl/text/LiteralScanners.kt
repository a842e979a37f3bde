package xdcl.text

/**
 * Lexical scanners for a double-quoted string with escapes, a raw `r"..."`
 * string, a decimal number and a run of `///` doc-comment lines.
 *
 * Each scanner is expected to be called with [start] pointing at the token's
 * first character (the opening quote, the leading `r`, the first digit or the
 * first `/`) and returns the index where scanning stopped.
 */
object LiteralScanners {
    /**
     * Scans a double-quoted string literal starting at [start] (`source[start]`
     * is the opening `"`). On a well-formed literal it calls [onString] with the
     * length and the already-unescaped value, and returns the index just past
     * the closing quote. On a literal terminated by EOF or a raw newline it
     * calls [onInvalid] with the length consumed so far and the fixed message
     * `"unterminated string literal"`, and returns the index of the newline
     * for a newline-terminated literal, or `source.length` for EOF.
     */
    inline fun scanString(
        source: String,
        start: Int,
        onString: (Int, String) -> Unit,
        onInvalid: (Int, String) -> Unit,
    ): Int {
        val n = source.length
        var i = start + 1
        // Fast path: the decoded value is exactly the source between the
        // quotes, so a literal with no escapes materialises nothing.
        while (i < n) when (source[i]) {
            '"' -> {
                // The length counts both quotes. For `"ab"` at start 0 the closing quote is at 3,
                // giving length 4 and value "ab".
                onString(i + 1 - start, source.substring(start + 1, i))
                return i + 1
            }
            '\\' -> break
            '\n' -> {
                // A raw newline ends the literal without consuming the newline.
                onInvalid(i - start, "unterminated string literal")
                return i
            }
            else -> i++
        }
        // Escape (or EOF) tail: build the decoded value, mapping the standard
        // escapes and passing an unknown escape through as its bare char.
        if (i >= n) {
            onInvalid(i - start, "unterminated string literal")
            return i
        }
        val decoded = StringBuilder()
        // Copy the escape-free prefix already walked by the fast path; i still points at the first
        // backslash.
        decoded.append(source, start + 1, i)
        while (i < n) {
            val c = source[i]
            when {
                c == '"' -> {
                    onString(i + 1 - start, decoded.toString())
                    return i + 1
                }
                c == '\n' -> {
                    onInvalid(i - start, "unterminated string literal")
                    return i
                }
                // A backslash followed by a newline takes the newline into the value instead of
                // ending the literal, matching the pair skip in skipString. A backslash as the
                // last char of the source falls to the else branch, and the loop then ends as
                // unterminated.
                c == '\\' && i + 1 < n -> {
                    val e = source[i + 1]
                    decoded.append(
                        when (e) {
                            'n' -> '\n'
                            't' -> '\t'
                            'r' -> '\r'
                            '\\' -> '\\'
                            '"' -> '"'
                            else -> e
                        }
                    )
                    i += 2
                }
                else -> {
                    decoded.append(c)
                    i++
                }
            }
        }
        // This is reached only at EOF without a closing quote.
        onInvalid(i - start, "unterminated string literal")
        return i
    }

    /**
     * Scans a raw string starting at [start] (`source[start]` is the `r` and
     * `source[start+1]` the opening `"`). Raw strings have no escape
     * sequences; the value is everything up to the next `"`. If EOF arrives
     * before a closing quote, calls [onInvalid] with `"unterminated raw string
     * literal"` and returns `source.length`.
     */
    inline fun scanRawString(
        source: String,
        start: Int,
        onString: (Int, String) -> Unit,
        onInvalid: (Int, String) -> Unit,
    ): Int {
        val n = source.length
        // Skips the r and the opening quote.
        var i = start + 2
        while (i < n && source[i] != '"') i++
        if (i >= n) {
            onInvalid(i - start, "unterminated raw string literal")
            return i
        }
        // The length counts the r and both quotes. For `r"ab"` at start 0 the closing quote is at
        // 4, giving length 5 and value "ab".
        onString(i + 1 - start, source.substring(start + 2, i))
        return i + 1
    }

    /**
     * Scans a number starting at [start] (`source[start]` is the first digit).
     * Takes the float path via [onFloat] when digits are immediately
     * followed by `.` and another digit, so `0.5` becomes a float but in `0..5`
     * the dot not followed by a digit is NOT consumed. A digits-only run calls
     * [onInt] with the parsed [Long]; an integer that does not parse calls
     * [onInvalid] with `"integer literal out of range"`. Returns the index just
     * past the last consumed char.
     *
     * Only ASCII digits and one optional fractional `.digits` part are walked;
     * the scanner never looks past the dot unless a digit follows it.
     */
    inline fun scanNumber(
        source: String,
        start: Int,
        onInt: (Int, Long) -> Unit,
        onFloat: (Int, Double) -> Unit,
        onInvalid: (Int, String) -> Unit,
    ): Int {
        val n = source.length
        var i = start
        // For `0..5` this stops at the first dot. The check below then sees a second '.', so the
        // result is int 0 with length 1.
        while (i < n && source[i] in '0'..'9') i++
        if (i < n && source[i] == '.' && i + 1 < n && source[i + 1] in '0'..'9') {
            i++
            while (i < n && source[i] in '0'..'9') i++
            onFloat(i - start, source.substring(start, i).toDouble())
            return i
        }
        // toLongOrNull returns null on overflow, e.g. 9223372036854775808, which becomes the
        // out-of-range error.
        val value = source.substring(start, i).toLongOrNull()
        if (value != null) onInt(i - start, value) else onInvalid(i - start, "integer literal out of range")
        return i
    }

    /**
     * Scans a sequence of `///` doc-comment lines starting at [start] (the
     * first `/`). Adjacent doc lines are coalesced into one description joined
     * by newlines, with a single leading space after the slashes stripped. On
     * exit, calls [onDoc] with the length from [start] to the end of the last
     * doc line's content (its newline excluded) and the description, and
     * returns the index where scanning stopped. If no full `///` prefix is
     * found at [start], calls [onDoc] with a length of zero and an empty
     * string, and returns [start] unchanged.
     *
     * After a line's newline the scanner peeks forward over spaces/tabs only;
     * if the next non-blank char begins another `///`, the run continues,
     * otherwise the run is over and the peeked whitespace is not consumed.
     */
    inline fun scanDocComment(
        source: String,
        start: Int,
        onDoc: (Int, String) -> Unit,
    ): Int {
        val n = source.length
        val pieces = ArrayList<String>()
        var i = start
        var endOfLast = start
        // Consume consecutive `///` lines; onDoc is called even when none is found.
        while (i + 2 < n && source[i] == '/' && source[i + 1] == '/' && source[i + 2] == '/') {
            i += 3
            // Only one space is stripped, so `///   x` keeps two leading spaces.
            if (i < n && source[i] == ' ') i++
            val contentStart = i
            while (i < n && source[i] != '\n') i++
            pieces.add(source.substring(contentStart, i).removeSuffix("\r"))
            // The length stops before the newline. For "/// a", newline, "/// b" at 0, onDoc gets
            // length 11 and the description "a" newline "b".
            endOfLast = i
            // On break the index stays just past this newline, so the caller resumes at the next
            // line while the reported length excludes the newline.
            if (i < n && source[i] == '\n') i++
            // Continue only if the next non-blank line is also a `///` doc line.
            var look = i
            // A blank line stops here at its own newline, so an empty line between doc lines
            // splits them into separate runs.
            while (look < n && (source[look] == ' ' || source[look] == '\t')) look++
            if (look + 2 < n && source[look] == '/' && source[look + 1] == '/' && source[look + 2] == '/') {
                // Indentation before the next `///` is consumed and never enters the description.
                i = look
            } else {
                break
            }
        }
        onDoc(endOfLast - start, pieces.joinToString("\n"))
        return i
    }
}
