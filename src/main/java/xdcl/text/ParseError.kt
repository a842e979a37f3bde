package xdcl.text

/**
 * One recoverable parse failure, with a half-open `[loc, endLoc)` UTF-16
 * range.
 */
data class ParseError(val loc: Int, val endLoc: Int, val message: String)
