package xdcl.eval

/**
 * A leaf poison: the [path] to the poisoned position plus the [poison] at that path.
 */
data class LeafPoison(val path: List<PoisonPathStep>, val poison: ContainerPoison)
