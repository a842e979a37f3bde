/*
 * Carries a warning's document span, message, optional code and related locations; endLoc defaults
 * to loc, which gives a zero-width span.
 */
package xdcl.eval

data class RegistryWarning(
    val loc: Int,
    val documentName: String,
    val message: String,
    val endLoc: Int = loc,
    val code: String? = null,
    val related: List<RelatedLocation> = emptyList(),
)
