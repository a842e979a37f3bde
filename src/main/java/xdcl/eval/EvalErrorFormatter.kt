/*
 * Renders evaluation errors and warnings as text, one location-prefixed line per item. Each public
 * function chooses how an item's document name and offset resolve to a SourceLocation, then
 * delegates to formatLocated to resolve, sort and join. A document without a registered source map
 * makes checkNotNull throw IllegalStateException.
 */
package xdcl.eval

import xdcl.text.SourceLocation
import xdcl.text.SourceMap
import xdcl.text.locationPrefix

object EvalErrorFormatter {

  /**
   * With the default empty schema map, any item whose document is not "config" throws.
   */
  fun format(
    errors: List<EvalError>,
    configSourceMap: SourceMap,
    schemaSourceMaps: Map<String, SourceMap> = emptyMap(),
  ): String = formatLocated(
    errors, { it.loc }, { it.documentName }, { it.message },
    configOrSchema(configSourceMap, schemaSourceMaps),
  )

  /**
   * Unlike format, even a document named "config" must have an entry in schemaSourceMaps.
   */
  fun formatSchemaErrors(
    errors: List<EvalError>,
    schemaSourceMaps: Map<String, SourceMap>,
  ): String = formatLocated(
    errors, { it.loc }, { it.documentName }, { it.message },
    { doc, loc -> checkNotNull(schemaSourceMaps[doc]) { "no source map registered for documentName '$doc'" }.resolve(loc) },
  )

  fun formatWarnings(
    warnings: List<RegistryWarning>,
    schemaSourceMaps: Map<String, SourceMap>,
  ): String = formatLocated(
    warnings, { it.loc }, { it.documentName }, { it.message },
    { doc, loc -> checkNotNull(schemaSourceMaps[doc]) { "no source map registered for documentName '$doc'" }.resolve(loc) },
  )

  fun formatConfigWarnings(
    warnings: List<EvalWarning>,
    configSourceMap: SourceMap,
    schemaSourceMaps: Map<String, SourceMap> = emptyMap(),
  ): String = formatLocated(
    warnings, { it.loc }, { it.documentName }, { it.message },
    configOrSchema(configSourceMap, schemaSourceMaps),
  )

  // The "config" document resolves against the config map; every other document needs a registered schema map.
  private fun configOrSchema(
    configSourceMap: SourceMap,
    schemaSourceMaps: Map<String, SourceMap>,
  ): (String, Int) -> SourceLocation = { doc, loc ->
    if (doc == "config") configSourceMap.resolve(loc)
    else checkNotNull(schemaSourceMaps[doc]) { "no source map registered for documentName '$doc'" }.resolve(loc)
  }

  // Lines are sorted by line, column and message, and each one ends with a newline.
  private inline fun <T> formatLocated(
    items: List<T>,
    getLoc: (T) -> Int,
    getDoc: (T) -> String,
    getMsg: (T) -> String,
    resolve: (String, Int) -> SourceLocation,
  ): String {
    // Needed because joinToString with a postfix would turn an empty list into a lone "\n".
    if (items.isEmpty()) return ""
    return items
      .map { item ->
        val pos = resolve(getDoc(item), getLoc(item))
        val msg = getMsg(item)
        // The sort key holds the resolved line and column but not the document name, so items from
        // different documents mix: a schema item at 3:1 sorts before a config item at 5:2.
        Triple(pos.line, pos.column, msg) to "${locationPrefix(getDoc(item), pos)}: $msg"
      }
      .sortedWith(compareBy({ it.first.first }, { it.first.second }, { it.first.third }))
      .joinToString(separator = "\n", postfix = "\n") { it.second }
  }

}
