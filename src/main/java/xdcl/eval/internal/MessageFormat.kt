package xdcl.eval.internal

import xdcl.eval.ResolvedExtension
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

/**
 * Joins [items] under a terminal `and` in serial-comma (Oxford) style: `a and b`,
 * `a, b, and c`.
 */
internal fun oxfordList(items: List<String>): String =
    when (items.size) {
        // An empty list renders as the empty string.
        0 -> ""
        1 -> items[0]
        // Two items take no comma: "a and b".
        2 -> items[0] + " and " + items[1]
        // three or more items
        else -> items.dropLast(1).joinToString(", ") + ", and " + items.last()
    }

/**
 * Sorts a list of extensions by declaration site (file, then position).
 */
internal fun List<ResolvedExtension>.sortedByDeclarationSite(): List<ResolvedExtension> =
    sortedWith(compareBy({ it.declaredIn }, { it.declaredAt }))

/**
 * Renders an extension's declaration location as a location prefix for a diagnostic,
 * resolving the position through the source map of the file the declaration lives in.
 */
internal fun ResolvedExtension.formatLocation(sourceMaps: Map<String, SourceMap>): String {
    // A declaration file with no source map throws IllegalStateException instead of producing a
    // location.
    val sourceMap =
        sourceMaps[declaredIn]
            ?: error("missing source map for $declaredIn")
    return locationPrefix(declaredIn, sourceMap.resolve(declaredAt))
}
