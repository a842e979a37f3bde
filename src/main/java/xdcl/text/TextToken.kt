package xdcl.text

/**
 * A lexed token: a kind plus a start location and a length. The token text is
 * `source[loc, loc+length)`. Token equality is structural (kind, loc, length).
 */
data class TextToken(
    val kind: TextTokenKind,
    val loc: Int,
    val length: Int,
)
