package xdcl.eval

import xdcl.data.ast.Identifier

/**
 * One `!defaults` rule's contribution. [scope] is the key of the target scope
 * the rule applies to. [ownerScope] is the scope the `!defaults` was extracted
 * from, if any. [head] and [properties] carry the rule's path and properties;
 * [doc] is the optional documentation text. Its type is always
 * [ResolvedDefaultRule].
 */
data class EffectiveDefaultsEntry(
    val scope: ScopeKey,
    val ownerScope: ExtensibleScope?,
    val head: List<Identifier>,
    val headLoc: Int,
    val headEndLoc: Int,
    val properties: List<EffectiveProperty>,
    override val loc: Int,
    override val endLoc: Int,
    val doc: String? = null,
) : EffectiveValue {
    /**
     * Fixed for every rule, whatever its scope, head or properties.
     */
    override val type: ResolvedType get() = ResolvedDefaultRule
}
