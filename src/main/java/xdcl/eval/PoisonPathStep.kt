package xdcl.eval

/**
 * One hop in the path to a poisoned sub-position: [Key] for a map entry and
 * [Leaf] for a named leaf.
 */
sealed interface PoisonPathStep {
    /**
     * Data classes, so equal hops and paths compare structurally.
     */
    data class Key(val key: EffectiveValue) : PoisonPathStep
    data class Leaf(val name: String) : PoisonPathStep
}
