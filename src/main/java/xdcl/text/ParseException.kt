package xdcl.text

/**
 * A parse failure raised as an exception. [loc, endLoc) is the UTF-16 span
 * the error covers.
 */
class ParseException(
    val loc: Int,
    val endLoc: Int,
    override val message: String,
) : RuntimeException(message)
