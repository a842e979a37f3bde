package xdcl.eval

/** A shared component's declaration site: its document and the span
 * within it. */
data class DeclarationSite(val documentName: String, val loc: Int, val endLoc: Int)
