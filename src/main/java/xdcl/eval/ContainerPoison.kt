package xdcl.eval

/** A contributor's fold failure threaded into its container: the failing
 * contributors, a detail message, the anchor location in its document and
 * any escapes. */
data class ContainerPoison(
    val contributors: List<PoisonContributor>,
    val detail: String,
    val anchorDocumentName: String,
    val anchorLoc: Int,
    val anchorEndLoc: Int,
    val escapes: List<String> = emptyList(),
)
