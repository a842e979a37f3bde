package xdcl.eval

/**
 * An `extension` declaration, resolved.
 *
 * @property rootName the name of the root type being extended.
 * @property rootProperties the properties added to the root.
 * @property targetTraits the traits this extension applies to.
 * @property targetScopes the [ExtensibleScope] declarations this
 * extension applies to; set after construction.
 */
public class ResolvedExtension(
    override val qname: QName,
    public val rootName: String,
    public val rootProperties: List<ResolvedProperty>,
    override val traits: Set<ResolvedTrait>,
    public val targetTraits: Set<ResolvedTrait>,
    public val declaredAt: Int,
    public val declaredIn: String,
    public val declaredNameAt: Int = -1,
) : ResolvedType, ExtensibleScope {
    /** Same elements as [targetTraits], as an array. */
    internal val targetTraitArray: Array<ResolvedTrait> =
        targetTraits.toTypedArray()

    /** Scopes this extension reaches; assigned once resolution has computed them. */
    lateinit var targetScopes: Set<ExtensibleScope>
        /**
         * Only code in this module can assign it. Reading it before assignment throws
         * UninitializedPropertyAccessException, so it must not be read during construction.
         */
        internal set

    /** Identity equality. */
    override fun equals(other: Any?): Boolean = this === other

    /** Identity hashcode. */
    override fun hashCode(): Int = super.hashCode()

    /**
     * Prints only the qname, so two distinct extensions with the same qname look identical here
     * yet compare unequal.
     */
    override fun toString(): String = "ResolvedExtension($qname)"
}
