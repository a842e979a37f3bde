package xdcl.text

/**
 * Returns the index just past the closing `"` of a double-quoted string literal
 * starting at [start] (which must be `"`), honouring `\` escapes. An
 * unterminated literal ends at EOF; an embedded newline terminates it (the
 * newline itself is returned so callers can resume tokenising). Used by the
 * comment scanner so a `//` inside a string literal is not mistaken for a line
 * comment.
 */
fun skipString(source: String, start: Int): Int {
    val n = source.length
    var i = start + 1
    while (i < n) {
        // An escaped quote or escaped newline is skipped as a pair, so neither ends the literal. A
        // backslash as the last char advances by one, so the result never exceeds source.length.
        when (source[i]) {
            '\"' -> return i + 1
            '\\' -> i += if (i + 1 < n) 2 else 1
            '\n' -> return i
            else -> i++
        }
    }
    // An unterminated literal at EOF returns source.length.
    return i
}

/**
 * Wider than an identifier start: digits and '-' also continue the run.
 */
internal fun isIdentContWide(c: Char): Boolean = c.isLetterOrDigit() || c == '_' || c == '-'

internal fun isIdentStart(c: Char): Boolean = c.isLetter() || c == '_'

/**
 * True if the `r` at [rIndex] is the tail of a longer identifier (e.g. `char"`,
 * `x3-r"`), false if it is a standalone raw-string prefix. Scans back over the
 * run of letters, digits, `_` and `-` before the `r`; the `r` is glued only if
 * that run is non-empty and starts with a letter or `_`.
 */
private fun rIsGluedToIdent(source: String, rIndex: Int): Boolean {
    var runStart = rIndex
    // For `x3-r"` the walk passes '-', '3' and 'x' and stops with runStart on 'x', an ident start,
    // so the r is glued. For `3r"` the run starts with '3', so the r is a raw prefix.
    while (runStart > 0 && isIdentContWide(source[runStart - 1])) runStart--
    // Some earlier char was consumed into the run → r is glued (continuation, not a prefix).
    return runStart < rIndex && isIdentStart(source[runStart])
}

/**
 * Returns the index just past the end of a string literal whose opening quote is at
 * [quoteIndex], handling both plain and raw strings. Raw strings have no escape
 * sequences; their terminator is the next `"`, and an unterminated one ends at EOF.
 * The `r` that introduces a raw string is recognised only as a *standalone* prefix
 * (`r` not glued to a preceding identifier, so `char"` or `x3-r"` are NOT raw).
 * Intentionally lenient — assumes a well-formed document, mirroring [skipString].
 */
fun skipStringLiteral(source: String, quoteIndex: Int): Int {
    // `r` glued to a preceding ident-start forms an expression (char"), never a raw prefix.
    val isRaw = quoteIndex > 0 && source[quoteIndex - 1] == 'r' && !rIsGluedToIdent(source, quoteIndex - 1)
    if (!isRaw) return skipString(source, quoteIndex)
    var i = quoteIndex + 1
    // Raw literals take no escapes and a newline does not end them, so a backslash before a quote
    // still lets that quote close the literal.
    while (i < source.length && source[i] != '\"') i++
    return if (i < source.length) i + 1 else i
}

/**
 * Scans [source] for `//` line comments and returns them as
 * [TextTokenKind.LineComment] tokens. A `//` inside a string literal is
 * skipped, not matched; a `///` doc comment is not a plain line comment and
 * is ignored here (the doc scanner owns those). String literals are skipped by
 * a simple lexical scan so a `"..."` containing `//` is never mistaken for a
 * comment.
 */
fun scanLineComments(source: String): List<TextToken> {
    val out = ArrayList<TextToken>()
    var i = 0
    val n = source.length
    while (i < n) {
        val c = source[i]
        when {
            c == '\"' -> {
                // Jumping over the whole literal keeps a `//` inside it from opening a comment. A
                // `"` inside a comment is never seen, because the comment branch consumes up to
                // the newline.
                i = skipStringLiteral(source, i)
            }
            c == '/' && i + 1 < n && source[i + 1] == '/' -> {
                // Three or more slashes count as a doc line, so `////` is skipped too.
                if (i + 2 < n && source[i + 2] == '/') {
                    // doc comment — not a plain line comment, skip to end of line
                    while (i < n && source[i] != '\n') i++
                } else {
                    val start = i
                    // The newline is left for the outer loop. For `a // x` followed by a newline,
                    // the token is loc 2 and length 4.
                    while (i < n && source[i] != '\n') i++
                    out.add(TextToken(TextTokenKind.LineComment, start, i - start))
                }
            }
            else -> i++
        }
    }
    return out
}

/**
 * Merges the loc-sorted [comments] into a token chain, producing a single
 * [TextToken] stream. Each token is classified by [kindOf]; when [kindOf]
 * returns `null` the token is dropped (e.g. EOF). Before each kept token,
 * every remaining comment whose loc is below that token's loc is emitted;
 * comments left after the last token are appended at the end.
 */
inline fun <T> mergeLineComments(
    comments: List<TextToken>,
    tokens: List<T>,
    kindOf: (T) -> TextTokenKind?,
    locOf: (T) -> Int,
    lengthOf: (T) -> Int,
): List<TextToken> {
    // Capacity is an upper bound; dropped tokens only leave it unused.
    val out = ArrayList<TextToken>(comments.size + tokens.size)
    var ci = 0
    for (t in tokens) {
        // A dropped token does not flush comments. They stay pending for the next kept token or
        // for the tail.
        val kind = kindOf(t) ?: continue
        val loc = locOf(t)
        // Emit any comments that sort before this structural token's loc.
        while (ci < comments.size && comments[ci].loc < loc) {
            out.add(comments[ci])
            ci++
        }
        // Because the loop above uses a strict <, a comment whose loc equals this token's loc is
        // placed after the token. Comments must be sorted by loc, or an out-of-order one is
        // emitted late.
        out.add(TextToken(kind, loc, lengthOf(t)))
    }
    // This covers comments past the last kept token, and all of them when no token is kept.
    while (ci < comments.size) {
        out.add(comments[ci])
        ci++
    }
    return out
}

/** Convenience: build a merged token stream from raw source + a token chain. */
inline fun <T> buildTextTokens(
    source: String,
    tokens: List<T>,
    kindOf: (T) -> TextTokenKind?,
    locOf: (T) -> Int,
    lengthOf: (T) -> Int,
): List<TextToken> =
    mergeLineComments(scanLineComments(source), tokens, kindOf, locOf, lengthOf)
