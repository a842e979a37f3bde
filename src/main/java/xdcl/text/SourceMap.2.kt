package xdcl.text

/** Format a location for diagnostics: `example.xdcl:42:9`, or `example.xdcl:?:?` when the location is unknown. */
fun locationPrefix(documentName: String, location: SourceLocation?): String =
    if (location == null) "$documentName:?:?" else "$documentName:${location.line}:${location.column}"

/** Binary search over a sorted array; returns the index or `-(insertionPoint + 1)`. */
internal fun binarySearch(a: IntArray, key: Int): Int {
    var low = 0
    var high = a.size - 1
    while (low <= high) {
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
