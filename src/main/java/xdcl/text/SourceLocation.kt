package xdcl.text

/**
 * A human-facing position derived from an integer source location. Lines and
 * columns are one-based; columns count UTF-16 code units on the line. This is a
 * renderer of an integer location, never the stored fact — see [SourceMap].
 */
data class SourceLocation(val line: Int, val column: Int)
