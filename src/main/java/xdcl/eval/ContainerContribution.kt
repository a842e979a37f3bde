package xdcl.eval

/**
 * The written base of a list or map container declaration. [type] carries the container's
 * element/key/value types.
 */
sealed interface ContainerContribution {
    /**
     * Each subclass narrows this to ResolvedList or ResolvedMap, so code holding only the
     * interface sees the general type.
     */
    val type: ResolvedType

    data class OfList(
        val descriptor: ListDescriptor,
        override val type: ResolvedList,
    ) : ContainerContribution

    data class OfMap(
        val descriptor: MapDescriptor,
        override val type: ResolvedMap,
    ) : ContainerContribution
}
