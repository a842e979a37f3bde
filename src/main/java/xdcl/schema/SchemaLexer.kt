package xdcl.schema

import xdcl.text.LiteralScanners
import xdcl.text.TokenList
import xdcl.text.TokenListBuilder
import xdcl.text.isIdentContWide
import xdcl.text.isIdentStart

/** The token kinds of the schema language; a [TokenList] stores their ordinals. */
internal enum class SchemaTokenKind(val text: String? = null) {
    Name,
    IntNumber,
    FloatNumber,
    Text,
    Doc,
    LBrace("{"),
    RBrace("}"),
    LBracket("["),
    RBracket("]"),
    LParen("("),
    RParen(")"),
    Colon(":"),
    Comma(","),
    Dot("."),
    DotDot(".."),
    Question("?"),
    Assign("="),
    At("@"),
    Pipe("|"),
    Amp("&"),
    EqEq("=="),
    NotEq("!="),
    Lt("<"),
    Le("<="),
    Gt(">"),
    Ge(">="),
    /** A lexical error; its payload is the message. Always followed by [End]. */
    Invalid,
    End,
}

/**
 * Splits schema source into a [TokenList]. Payloads: the value of a number or string, the coalesced
 * text of a `///` doc run, the message of an [SchemaTokenKind.Invalid] token. Whitespace and `//`
 * comments are dropped; the first lexical error ends the list with an invalid token, so the parser
 * reports it when it gets there.
 */
internal object SchemaLexer {
    fun lex(source: String): TokenList {
        val out = TokenListBuilder(source.length / 4)
        val n = source.length
        var i = 0
        var failed = false
        fun invalid(start: Int, len: Int, message: String) {
            out.add(SchemaTokenKind.Invalid.ordinal, start, len, message)
            failed = true
        }
        while (i < n && !failed) {
            val c = source[i]
            val start = i
            when {
                c.isWhitespace() -> i++
                source.startsWith("///", i) ->
                    i = LiteralScanners.scanDocComment(source, i) { len, doc -> out.add(SchemaTokenKind.Doc.ordinal, start, len, doc) }
                source.startsWith("//", i) -> {
                    while (i < n && source[i] != '\n') i++
                }
                c == '"' -> i = LiteralScanners.scanString(
                    source, i,
                    { len, value -> out.add(SchemaTokenKind.Text.ordinal, start, len, value) },
                    { len, message -> invalid(start, len, message) },
                )
                c == 'r' && i + 1 < n && source[i + 1] == '"' -> i = LiteralScanners.scanRawString(
                    source, i,
                    { len, value -> out.add(SchemaTokenKind.Text.ordinal, start, len, value) },
                    { len, message -> invalid(start, len, message) },
                )
                isIdentStart(c) -> {
                    i++
                    while (i < n && isIdentContWide(source[i])) i++
                    out.add(SchemaTokenKind.Name.ordinal, start, i - start)
                }
                c in '0'..'9' || (c == '-' && i + 1 < n && source[i + 1] in '0'..'9') -> {
                    // A leading `-` belongs to the number only when digits follow it directly.
                    val negative = c == '-'
                    val digits = if (negative) i + 1 else i
                    val sign = if (negative) 1 else 0
                    i = LiteralScanners.scanNumber(
                        source, digits,
                        { len, value -> out.add(SchemaTokenKind.IntNumber.ordinal, start, len + sign, if (negative) -value else value) },
                        { len, value -> out.add(SchemaTokenKind.FloatNumber.ordinal, start, len + sign, if (negative) -value else value) },
                        { len, message ->
                            // `-9223372036854775808` is in range only with its sign.
                            val min = if (negative) source.substring(start, digits + len).toLongOrNull() else null
                            if (min != null) out.add(SchemaTokenKind.IntNumber.ordinal, start, len + sign, min)
                            else invalid(start, len + sign, message)
                        },
                    )
                    if (!failed && i < n && isIdentStart(source[i])) {
                        invalid(i, 1, "unexpected character '${source[i]}' after a number")
                    }
                }
                else -> {
                    val kind = punctuation(source, i)
                    val len = kind?.text?.length ?: Character.charCount(source.codePointAt(i))
                    if (kind == null) invalid(start, len, "unexpected character '${source.substring(i, i + len)}'")
                    else out.add(kind.ordinal, start, len)
                    i += len
                }
            }
        }
        out.add(SchemaTokenKind.End.ordinal, n, 0)
        return out.build()
    }

    /** The punctuation or operator token at [i], longest match first; null if there is none. */
    private fun punctuation(source: String, i: Int): SchemaTokenKind? {
        val two = if (i + 1 < source.length) source.substring(i, i + 2) else ""
        TWO_CHAR[two]?.let { return it }
        return ONE_CHAR[source[i]]
    }

    private val TWO_CHAR: Map<String, SchemaTokenKind> =
        SchemaTokenKind.entries.filter { it.text?.length == 2 }.associateBy { it.text!! }

    private val ONE_CHAR: Map<Char, SchemaTokenKind> =
        SchemaTokenKind.entries.filter { it.text?.length == 1 }.associateBy { it.text!![0] }
}
