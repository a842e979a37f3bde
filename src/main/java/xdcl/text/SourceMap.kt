package xdcl.text

/**
 * The derived line/column view of one source text. Offsets are UTF-16 code
 * units throughout, so the map aligns with the JVM and browser String APIs.
 */
class SourceMap(private val source: String) {
    /** The length of the underlying source text, in UTF-16 code units. */
    val sourceLength: Int = source.length

    // Line starts, scanned lazily on first use and then cached.
    @Volatile
    private var lineStartsCache: IntArray? = null

    /**
     * Concurrent first calls may each build the array. The results are equal, and the volatile
     * write publishes a fully built one.
     */
    private fun lineStarts(): IntArray =
        lineStartsCache ?: computeLineStarts(source).also { lineStartsCache = it }

    /**
     * Resolves [loc] to its one-based line and column. Throws
     * [IllegalArgumentException] when [loc] is outside `[0, sourceLength]`
     * instead of returning a clamped value.
     */
    fun resolve(loc: Int): SourceLocation {
        // loc == sourceLength is allowed, so an end-of-text position resolves.
        require(loc in 0..sourceLength) { "loc $loc out of range [0, $sourceLength]" }
        val starts = lineStarts()
        // Index of the largest line start <= loc. binarySearch returns the insertion
        // point encoded as -(idx+1) when loc is not itself a line start.
        val idx = binarySearch(starts, loc).let { if (it >= 0) it else -it - 2 }
        return SourceLocation(line = idx + 1, column = loc - starts[idx] + 1)
    }

    /**
     * Maps a one-based [line] and one-based [column] to the offset
     * `lineStart + (column - 1)`, where a column below 1 counts as 1 and the
     * result is clamped to at most the start of the next line (or
     * [sourceLength] on the last line). A line past the last line clamps to
     * [sourceLength]; a line `< 1` clamps to 0. The inverse of [resolve] for
     * in-bounds columns.
     */
    fun offsetOf(line: Int, column: Int): Int {
        if (line < 1) return 0
        val starts = lineStarts()
        if (line > starts.size) return sourceLength
        val lineStart = starts[line - 1]
        val nextLineStart = if (line < starts.size) starts[line] else sourceLength
        return (lineStart + (column - 1).coerceAtLeast(0)).coerceAtMost(nextLineStart)
    }

    companion object {
        /** Builds the line map for one source text. */
        fun build(source: String): SourceMap = SourceMap(source)

        private fun computeLineStarts(source: String): IntArray {
            // Two passes size the array exactly, and starts[0] stays 0 from the IntArray default.
            // A trailing newline yields a final empty line starting at sourceLength.
            var lineCount = 1
            for (i in source.indices) if (source[i] == '\n') lineCount++
            val starts = IntArray(lineCount)
            var idx = 1
            for (i in source.indices) {
                if (source[i] == '\n') starts[idx++] = i + 1
            }
            return starts
        }
    }
}

/** Format a location for diagnostics: `example.xdcl:42:9`, or `example.xdcl:?:?` when the location is unknown. */
fun locationPrefix(documentName: String, location: SourceLocation?): String =
    if (location == null) "$documentName:?:?" else "$documentName:${location.line}:${location.column}"

/** Binary search over a sorted array; returns the index or `-(insertionPoint + 1)`. */
internal fun binarySearch(a: IntArray, key: Int): Int {
    var low = 0
    var high = a.size - 1
    while (low <= high) {
        // ushr keeps the midpoint correct even if low + high overflows Int.
        val mid = (low + high) ushr 1
        val v = a[mid]
        when {
            v < key -> low = mid + 1
            v > key -> high = mid - 1
            else -> return mid
        }
    }
    return -(low + 1)
}
