package xdcl.eval

import xdcl.schema.ast.DocComment

/**
 * A resolved union type. Each branch may carry its own doc comment(s), parallel to `branches`. An
 * empty `branchDocs` list means there are no per-branch docs; a non-empty list must have the same
 * length as `branches`.
 */
data class ResolvedUnion(
    val aliasName: QName,
    val branches: List<ResolvedType>,
    val branchDocs: List<List<DocComment>> = emptyList(),
) : ResolvedType {
    init {
        // This also runs on `copy`, because a data-class copy goes through the constructor.
        require(branchDocs.isEmpty() || branchDocs.size == branches.size) {
            "branchDocs must be empty or have the same length as branches"
        }
    }
}
