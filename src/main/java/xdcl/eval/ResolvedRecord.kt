/*
 * Holds a resolved record type whose properties and traits may be assigned after construction;
 * equality is by identity, not by name.
 */
package xdcl.eval

class ResolvedRecord(override val qname: QName) : ResolvedType, ExtensibleScope {
    /**
     * Reading this before it is assigned throws; only code in this module can set it.
     */
    lateinit var properties: List<ResolvedProperty>
        internal set
    override lateinit var traits: Set<ResolvedTrait>
        internal set

    constructor(
        qname: QName,
        properties: List<ResolvedProperty>,
        traits: Set<ResolvedTrait>,
    ) : this(qname) {
        this.properties = properties
        this.traits = traits
    }

    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)
    override fun toString(): String = "ResolvedRecord($qname)"
}
