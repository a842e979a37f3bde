/*
 * Holds a DefaultsCell tied to a scope key, a document span from loc to endLoc, a stratum and an
 * optional prefab.
 */
package xdcl.eval

data class RecordPresenceCell(
    val source: ScopeKey,
    val documentName: String,
    val loc: Int,
    val endLoc: Int,
    val stratum: String,
    val prefab: String? = null,
) : DefaultsCell
