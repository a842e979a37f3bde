package xdcl.eval

/**
 * A composed list cell: the fold result plus the carried contribution descriptors, alongside
 * their contributing [ContainerOrigin]s.
 */
data class ListComposedCell(
  val origins: List<ContainerOrigin>,
  val descriptors: List<ListDescriptor>,
  val fold: ListFoldResult,
  // The poison of this cell's current contribution, if any.
  val cellPoison: ContainerPoison?,
  // Per-descriptor index lists, or null when not tracked.
  val reachableBelow: List<List<Int>>? = null,
) : ComposedCell
