/*
 * Represents a value contributed to a map as a sealed set of variants, each exposing a source span
 * through loc and endLoc.
 */
package xdcl.eval

sealed interface MapValueContribution {
    val loc: Int
    val endLoc: Int

    data class Scalar(val value: EffectiveValue) : MapValueContribution {
        /**
         * Scalar takes its span from the wrapped value instead of storing its own.
         */
        override val loc: Int get() = value.loc
        override val endLoc: Int get() = value.endLoc
    }

    /**
     * The nested variants default both span ends to -1 when no position is passed.
     */
    data class NestedList(
        val descriptor: ListDescriptor,
        override val loc: Int = -1,
        override val endLoc: Int = -1,
    ) : MapValueContribution

    data class NestedMap(
        val descriptor: MapDescriptor,
        override val loc: Int = -1,
        override val endLoc: Int = -1,
    ) : MapValueContribution

    data class NestedRecord(
        val type: ResolvedType,
        val leaves: List<RecordLeafContribution>,
        override val loc: Int = -1,
        override val endLoc: Int = -1,
    ) : MapValueContribution

    /**
     * UnionValue can wrap any variant, even another UnionValue, under the branch type chosen.
     */
    data class UnionValue(
        val branch: ResolvedType,
        val inner: MapValueContribution,
        override val loc: Int = -1,
        override val endLoc: Int = -1,
    ) : MapValueContribution
}
