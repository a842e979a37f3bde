package xdcl.text

/**
 * Cursor/bookkeeping core for parsers over a packed [TokenList]: the current
 * position, token accessors and failure helpers.
 */
abstract class TokenCursor(
    protected val source: String,
    protected val tokens: TokenList,
) {
    /**
     * Index of the current token in [tokens], not a source offset.
     */
    protected var pos: Int = 0

    protected fun peek(): Int = pos
    /**
     * Returns the index of the consumed token, then moves past it.
     */
    protected fun advance(): Int = pos++

    // Accessors over the packed [TokenList].
    protected fun locOf(i: Int): Int = tokens.loc(i)
    protected fun endOf(i: Int): Int = tokens.end(i)
    protected fun lengthOf(i: Int): Int = tokens.length(i)
    protected fun payloadOf(i: Int): Any? = tokens.payload(i)
    /**
     * Source offset just past the last consumed token, or 0 before any token is consumed.
     */
    protected fun previousEnd(): Int = if (pos == 0) 0 else tokens.end(pos - 1)
    /** The raw source text of token [i] — `source[loc, loc+length)`. */
    protected fun tokenText(i: Int): String =
        if (lengthOf(i) == 0) "" else source.substring(locOf(i), locOf(i) + lengthOf(i))

    /**
     * Zero-width span: start and end are both [loc].
     */
    protected fun fail(loc: Int, message: String): Nothing = fail(loc, loc, message)

    protected fun fail(loc: Int, endLoc: Int, message: String): Nothing = throw ParseException(loc, endLoc, message)

    // Token-index variant: fails with the span of token [token].
    protected fun failTok(token: Int, message: String): Nothing =
        throw ParseException(locOf(token), endOf(token), message)

}
