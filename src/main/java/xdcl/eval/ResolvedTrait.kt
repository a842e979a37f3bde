/*
 * Holds a resolved trait with late-set properties; identity equality keeps same-named traits
 * distinct in sets.
 */
package xdcl.eval

class ResolvedTrait(val qname: QName) {
    lateinit var properties: List<ResolvedProperty>
        internal set

    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)
    override fun toString(): String = "ResolvedTrait($qname)"
}
