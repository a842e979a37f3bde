/*
 * Holds a resolved template with a root name and root properties, all fixed at construction;
 * equality is by identity.
 */
package xdcl.eval

class ResolvedTemplate(
    override val qname: QName,
    val rootName: String,
    val rootProperties: List<ResolvedProperty>,
    override val traits: Set<ResolvedTrait>,
) : ResolvedType, ExtensibleScope {

    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)
    override fun toString(): String = "ResolvedTemplate($qname)"
}
