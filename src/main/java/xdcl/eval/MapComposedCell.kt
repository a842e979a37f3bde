package xdcl.eval

/**
 * A composed map cell: its origins, the structural descriptors, the fold result, and the cell and
 * leaf poisons.
 */
data class MapComposedCell(
    val origins: List<ContainerOrigin>,
    val descriptors: List<MapDescriptor>,
    val fold: MapFoldResult,
    val cellPoison: ContainerPoison?,
    val leafPoisons: List<LeafPoison> = emptyList(),
    /** Reachability below this cell, or null when not known. */
    val reachableBelow: List<List<Int>>? = null,
) : ComposedCell
